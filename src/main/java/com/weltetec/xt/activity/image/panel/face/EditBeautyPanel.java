/*
 * Runs the face-beauty tab in two modes. In auto mode (panelMode 1) the sliders write per-face
 * intensities into a PersonBeauty of the current edit round. In manual mode (panelMode 2) brush
 * strokes on mask views become MaskDrawInfo lists, which are uploaded as mask textures to the
 * editor's filters. Menu taps reach selectMenu, which swaps sliders, masks and hints and may start
 * face detection on the render thread. Committed changes push a FuncStep that undo and redo read
 * back through restoreFuncStep. Rounds live in RoundPool, the chosen face in
 * EditStatus.selectedFace, and detection results in PanelType maps keyed by the image key.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import core.image.model.feature.FeatureType;
import core.image.model.feature.ProFeatureManager;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.helper.ThumbnailSaver;
import com.weltetec.xt.activity.image.panel.EditPanel;
import com.weltetec.xt.activity.image.panel.ImageBasePanel;
import com.weltetec.xt.activity.layout.OneKeyViewFactory;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.app.VersionUtil;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.config.FeatureSwitch;
import com.weltetec.xt.config.menu.EffectResourceManager;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.detect.data.face.FaceLandmarks;
import com.weltetec.xt.detect.data.face.SegmentMask;
import com.weltetec.xt.detect.data.face.SkinMask;
import com.weltetec.xt.detect.process.SegmentHelper;
import d.j.b.w.dialogs.BaseDialog;
import com.weltetec.xt.graphics.gl.util.GLReadUtil;
import com.weltetec.xt.manager.BeautyRecordStore;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundAcneInfo;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundEvenInfo;
import com.weltetec.xt.model.image.RoundHighlightInfo;
import com.weltetec.xt.model.image.RoundMattInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSmoothInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundTeethInfo;
import com.weltetec.xt.model.image.RoundTextureInfo;
import com.weltetec.xt.model.image.RoundWrinkleInfo;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.model.record.BeautyEditRecord;
import com.weltetec.xt.render.image.editor.BaseCutoutEditor;
import com.weltetec.xt.render.image.editor.DrawHelper;
import com.weltetec.xt.tutorial.PanelStyle;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import com.weltetec.xt.util.RenderThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.MultiGradeView;
import com.weltetec.xt.view.PersonSelectView;
import com.weltetec.xt.view.manual.AcneControlView;
import com.weltetec.xt.view.manual.BaseControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.MaskControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Round data is RoundBeautyInfo and stored records are BeautyEditRecord. The constructor creates
 * the one-key button in the activity's root view before the panel registers itself with the
 * activity.
 */
@SuppressLint("NonConstantResourceId")
public class EditBeautyPanel extends EditPanel<RoundBeautyInfo, BeautyEditRecord> {

    /**
     * Not bound from the stub: initViews takes the activity's multiFaceIv. enterManualMode and
     * onPanelClosed hide it.
     */
    ImageView multiFaceView;
    @BindView(R.id.rv_menus)
    SmartRecyclerView menusRv;
    @BindView(R.id.sb_unidirectional)
    AdjustBubbleSeekBar unidirectionalSb;
    @BindView(R.id.sb_bidirectional)
    AdjustBubbleSeekBar bidirectionalSb;
    @BindView(R.id.rv_records)
    SmartRecyclerView recordsRv;
    @BindView(R.id.tv_records_empty)
    TextView recordsEmptyTv;
    @BindView(R.id.mgv_percent)
    MultiGradeView acneGradeView;
    @BindView(R.id.tv_acne_tips)
    TextView tvAcneTips;

    /**
     * Maps a round id to TRUE when onPanelOpened ran after a one-key click on the hidden panel.
     * logDoneEvents and onSaveEdit look up each round id here, so each auto-enter event is
     * reported at most once per pass.
     */
    private final Map<Integer, Boolean> autoEnterRecords = new HashMap<>(10);
    /**
     * Inserted into the auto-session event names. The per-effect reports that check
     * TextUtils.isEmpty skip it when it is null or empty; the plain formats in logMenuEvent,
     * logDoneEvents and onSaveEdit do not check it.
     */
    private String autoSessionId;
    /**
     * A one-key click on the hidden panel sets this and opens panel 7. handleAutoEnter later
     * replays the click once the button is shown. autoEnterHandled stops a second replay and lets
     * onShowTutorial hold the tutorial back until the replay. onPanelClosed clears the request.
     */
    private boolean autoEnterRequested;
    private boolean autoEnterHandled;

    /**
     * One adapter serves both menu lists. enterAutoMode and enterManualMode swap its data, so the
     * positions passed to callSelectPosition and selectManualPosition refer to whichever list is
     * loaded.
     */
    MenuAdapter6 menuAdapter;
    /**
     * Both lists are filled once by initMenus from EffectResourceManager. Their MenuBean objects
     * are reused for the panel's lifetime, so the hasEdit and usedPro flags written into them
     * carry over between openings.
     */
    private List<MenuBean> autoMenus;
    private List<MenuBean> manualMenus;
    /**
     * selectedMenu decides which intensity field a slider drives, which mask view is active and
     * which menu id is stamped into a step. It is null before the first selection and after
     * onPanelClosed. setIntensityFor, addMaskDraw, logMenuEvent, and pushStepTo (when a round
     * exists) read its id without a null check, so they need a selection. clickedMenu is set on
     * every regular menu click, before the model-load check.
     */
    private MenuBean selectedMenu;
    MenuBean clickedMenu;

    /**
     * 1 means auto mode and 2 manual mode, as set by enterAutoMode and enterManualMode. While it
     * holds any other value, including the initial 0, applyIntensity and updateSliders skip their
     * mode branches and onPanelOpened does not start detection.
     */
    private int panelMode;
    /**
     * The last selected position in each mode. selectMenu writes them, enterAutoMode and
     * enterManualMode restore them, and onPanelClosed resets both to 0.
     */
    private int autoSelectedPos;
    private int manualSelectedPos;

    /**
     * One control view per manual menu. createMaskViews creates them all together and
     * removeMaskViews removes them all together, so hideMaskViews, loadMaskBeans and
     * getActiveMaskView test only smoothMaskView before touching the rest.
     */
    private MaskControlView smoothMaskView;
    private MaskControlView evenMaskView;
    private AcneControlView acneView;
    private MaskControlView eyesMaskView;
    private MaskControlView wrinkleMaskView;
    private MaskControlView teethMaskView;
    private MaskControlView highlightMaskView;
    private MaskControlView matteMaskView;
    private MaskControlView textureMaskView;

    /**
     * The one-key button lives in the activity's root view, not in the panel stub, so it is shown
     * and hidden by hand. It is GONE on creation and when the panel hides, VISIBLE in auto mode
     * and INVISIBLE in manual mode; updateOneKeyVisibility also ties it to face detection.
     */
    private ConstraintLayout beautyOneKeyLayout;
    private TextView beautyOneKeyNameTv;
    private ImageView beautyOneKeyProIv;
    /**
     * A Lottie view added to transformView for the one-key animation. It is replaced on each play
     * and removed in onPanelClosed.
     */
    private LottieAnimationView enhanceAnimView;

    /**
     * True from showLoadingRefresh until the render queue reaches its callback. isProcessing
     * reports it, so the panel counts as busy meanwhile.
     */
    private boolean loadingShowing;

    /**
     * faceDetected records whether the last result had a non-zero first face-state value.
     * identifying blocks a second identifyPersons call while one is running. identifyFailed is set
     * when detection returns -1 and makes identifyIfNeeded show the hint. onFaceDetected and
     * onPanelClosed clear the last two.
     */
    private boolean faceDetected;
    private boolean identifying = false;
    private boolean identifyFailed = false;
    private IdentifyControlView identifyView;

    /**
     * All three are armed together in onPanelOpened. runPendingEnter, runPendingDetect and
     * runPendingApply each consume their own flag, so each trigger shows the loading refresh at
     * most once per opening.
     */
    private boolean pendingEnter;
    private boolean pendingDetect;
    private boolean pendingApply;
    /**
     * Incremented by runWithLoading and zeroed on opening and on back press.
     */
    private int pendingAsyncCount;

    /**
     * Cached by updateMenus: true when any pro effect is used in any round and the user is not
     * pro.
     */
    private boolean showProHint;

    /**
     * selectMenu sets menuIdHandled and drops pendingMenuAction, so a menu named by the feature
     * intent is honoured only until the first real selection. runPendingMenuAction keeps the
     * action queued while menuIdHandled is false.
     */
    private boolean menuIdHandled;
    private Runnable pendingMenuAction;
    private ImageView tipView;

    /**
     * The grade chosen on acneGradeView. addAcneBean stores it into every ManualAcne it creates.
     */
    private int acneGrade = 2;
    /**
     * Set when a SEGMENT or MOLE_DETECT menu is tapped before its model has loaded. The first time
     * that menu is selected after loading, selectMenu clears the flag and runs one fresh
     * detection. onPanelClosed clears both.
     */
    private boolean segmentTipPending = false;
    private boolean moleTipPending = false;

    /**
     * The one-key button is built here, before the panel's stub is inflated, so it exists for
     * clicks that arrive while the panel is closed.
     */
    public EditBeautyPanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
        createOneKeyButton();
        activity.addPanel(this);
    }

    /**
     * Returns early when the button exists, so repeated calls add only one view. The button is 143
     * by 38 dp with a 15 dp start margin, constrained against fl_above_panel_container, and starts
     * GONE.
     */
    private void createOneKeyButton() {
        if (beautyOneKeyLayout != null) {
            return;
        }
        ConstraintLayout beautyOneKeyLayout = (ConstraintLayout) new OneKeyViewFactory().create(activity);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(143.0F),
                ScreenUtils.dpToPx(38.0F));
        layoutParams.i = R.id.fl_above_panel_container;
        layoutParams.l = R.id.fl_above_panel_container;
        layoutParams.t = 0;
        layoutParams.v = 0;
        layoutParams.setMarginStart(ScreenUtils.dpToPx(15.0F));
        // Adding at the bottom bar's index shifts the bar up one slot, so the button comes before
        // it in the root's child order and is drawn beneath it.
        int index = activity.rootView.indexOfChild(activity.bottomBar);
        activity.rootView.addView(beautyOneKeyLayout, index, layoutParams);
        this.beautyOneKeyLayout = beautyOneKeyLayout;
        this.beautyOneKeyLayout.setOnClickListener(oneKeyClickListener);
        beautyOneKeyNameTv = beautyOneKeyLayout.findViewById(R.id.tv_beauty_onekey_name);
        beautyOneKeyProIv = beautyOneKeyLayout.findViewById(R.id.iv_beauty_onekey_pro);

        this.beautyOneKeyLayout.setVisibility(View.GONE);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_beauty_panel;
    }

    /**
     * Both seek bars share seekBarListener, and updateSliders decides which one is visible.
     * initRecordViews and setRecordType hand the record list and its type to the base panel.
     */
    @Override
    protected void initViews() {
        multiFaceView = activity.multiFaceIv;

        unidirectionalSb.initStyle();
        bidirectionalSb.initStyle();
        unidirectionalSb.setSeekBarListener(seekBarListener);
        bidirectionalSb.setSeekBarListener(seekBarListener);

        acneGradeView.setChooseListener(gradeListener);

        initMenus();
        initRecordViews(recordsRv, recordsEmptyTv);
        setRecordType("beauty");
    }

    /**
     * The auto list is loaded into the adapter last, so a freshly initialised panel starts in the
     * auto menus.
     */
    private void initMenus() {
        autoMenus = new ArrayList<>();
        manualMenus = new ArrayList<>();
        EffectResourceManager.loadAutoMenus(autoMenus);
        EffectResourceManager.loadManualMenus(manualMenus);
        if (EditStatus.savedBeautyEditRecord) {
            loadRecordList();
        }

        menuAdapter = new MenuAdapter6();
        menuAdapter.setMenuType(11);
        menuAdapter.setItemMargin(ScreenUtils.dpToPx(8.0F));
        menuAdapter.setOnMenuSelectListener(menuClickListener);
        menuAdapter.setOnManualMenuSelectListener(menuSelectListener);
        menuAdapter.setShowPro(true);
        menuAdapter.setShowEditFlag(true);
        menuAdapter.setShowSelectedBg(true);

        // The next line turns off change animations. This lets the frequent notifyItemChanged
        // calls for edit and pro flags rebind items without a cross-fade.
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
        menuAdapter.setData(autoMenus);
    }

    /**
     * Handles taps in the menu list and returns whether the tapped item may become selected. Id
     * 2600 toggles the record list. A menu whose feature model is not loaded starts or joins its
     * download and returns false. Any other menu goes through selectMenu.
     */
    @SuppressLint("NotifyDataSetChanged")
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = (position, menuBean, scrolling) -> {
        if (menuBean.id == 2600) {
            return toggleProMenu(menuBean);
        }
        clickedMenu = menuBean;
        hideMaskViews();

        // The feature's model is not ready yet: load it first.
        FeatureType featureType = EffectResourceManager.getFeatureType(menuBean.id);
        // This is the download path. The pending-tip flag makes selectMenu rerun detection once
        // after the model loads. If a download is already running, another listener is attached to
        // it instead of starting a second download.
        if (featureType != null && !ProFeatureManager.getInstance().isLoaded(featureType)) {
            if (featureType == FeatureType.SEGMENT) {
                segmentTipPending = true;
            } else if (featureType == FeatureType.MOLE_DETECT) {
                moleTipPending = true;
            }
            BeautyFeatureLoadListener loadListener = new BeautyFeatureLoadListener(this, position, menuBean, featureType);
            if (ProFeatureManager.getInstance().isDownloading(featureType)) {
                ProFeatureManager.getInstance().addListener(featureType, loadListener);
            } else {
                ProFeatureManager.getInstance().download(featureType, loadListener);
            }
            // Posted so the item rebinds after the adapter finishes handling this click.
            panelView.post(() -> menuAdapter.notifyItemChanged(position));
            if (featureType == FeatureType.MOLE_DETECT) {
                EditAnalytics.logMoleLocked();
            } else if (featureType == FeatureType.TEXTURE) {
                EditAnalytics.logTextureLocked();
            } else {
                EditAnalytics.logFeatureLocked();
            }
            return false;
        }

        selectMenu(position, menuBean, scrolling);
        // Acne (4004) uses the AcneControlView, which is shown here with its centre circle. The
        // brush views are shown by the manual listener instead.
        if (menuBean.id == 4004) {
            ViewGroup activeMask = getActiveMaskView();
            if (activeMask != null) {
                activeMask.setVisibility(View.VISIBLE);
                showDrawRadius(true);
            }
        }

        // scrolling is also passed on as selectMenu's isManual, which chooses smartShow over
        // scrollToMiddleQuickly.
        if (scrolling) {
            showMenuHint();
        }
        return true;
    };

    /**
     * isSelected reports the state before this tap. An unselected item becomes selected: the
     * records are shown and the method returns true. A selected item becomes deselected: the
     * records are hidden, identifyIfNeeded runs again, and the method returns false.
     */
    private boolean toggleProMenu(MenuBean proMenu) {
        boolean isAdjustMenu = !menuAdapter.isSelected(proMenu);
        setRecordsVisible(isAdjustMenu);
        if (!isAdjustMenu) {
            identifyIfNeeded();
        }
        return isAdjustMenu;
    }

    /**
     * Only the manual ids listed below have a hint toast. Any other id, and a null selection,
     * shows nothing.
     */
    private void showMenuHint() {
        MenuBean menu = selectedMenu;
        if (menu == null) return;
        int menuId = menu.id;
        if (menuId == 4001) {
            ToastUtils.showShort(getString(R.string.beauty_manual_smooth));
        } else if (menuId == 4006) {
            ToastUtils.showShort(getString(R.string.beauty_manual_even));
        } else if (menuId == 4010) {
            ToastUtils.showShort(getString(R.string.beauty_manual_texture));
        } else if (menuId == 4004) {
            ToastUtils.showShort(getString(R.string.beauty_manual_acne));
        } else if (menuId == 4005) {
            ToastUtils.showShort(getString(R.string.beauty_manual_wrinkle));
        } else if (menuId == 4008) {
            ToastUtils.showShort(getString(R.string.beauty_manual_teeth));
        } else if (menuId == 4007) {
            ToastUtils.showShort(getString(R.string.beauty_manual_brighten));
        } else if (menuId == 4003) {
            ToastUtils.showShort(getString(R.string.beauty_manual_matte));
        } else if (menuId == 4002) {
            ToastUtils.showShort(getString(R.string.beauty_manual_highlight));
        }
    }

    /**
     * Handles manual menu selection. lastSelectId is 1 when the tapped menu differs from the
     * current one; it must be computed before selectMenu replaces selectedMenu. After every mask
     * view is hidden, only the one for this menu is shown again with its radius ring.
     */
    private final MenuAdapter6.ManualMenuSelectListener menuSelectListener = (currentPosition, currentMenu, manual) -> {
        int lastSelectId = selectedMenu != currentMenu ? 1 : 0;
        selectMenu(currentPosition, currentMenu, manual);
        hideMaskViews();
        ViewGroup activeMask = getActiveMaskView();
        if (activeMask != null) {
            activeMask.setVisibility(View.VISIBLE);
            if (activeMask instanceof MaskControlView) {
                ((MaskControlView) activeMask).setPencil(currentMenu.isSelectPencil());
                // In pencil mode the stored path stays hidden. Otherwise showDrawPath shows it and
                // hides it again after 1000 ms.
                if (!currentMenu.isSelectPencil()) {
                    showDrawPath(true);
                } else {
                    showDrawPath(false);
                }
            }
            showDrawRadius(true);
        }

        // Switching to 4007 while detectStates reports at least one face removes the person-select
        // overlay. Reselecting 4007 when it is already selected leaves the overlay alone.
        if (currentMenu.id == 4007 && lastSelectId != 0) {
            float[] lastFaceState = PanelType.detectStates.get(getImageKey());
            int faceCount = lastFaceState == null || !(lastFaceState[0] >= 1f) ? 0 : 1;
            if (faceCount != 0) {
                removePersonSelectView();
            }
        }
        showMenuHint();
    };

    /**
     * Shared by both listeners. It records whether the outgoing menu was 412, 413, 414 or 416
     * before replacing selectedMenu, so leaving one of those shows the selected face rect again.
     * It then decides on detection, refreshes the slider, remembers the position for the current
     * mode, toggles the acne grade picker and logs the menu.
     */
    private void selectMenu(int position, MenuBean menuBean, boolean isManual) {
        if (isManual) {
            menusRv.smartShow(position);
        } else {
            menusRv.scrollToMiddleQuickly(position);
        }
        boolean isLocalAdjustMenuLast = isLocalAdjustMenu();
        selectedMenu = menuBean;
        // Any real selection ends a queued feature-intent selection.
        menuIdHandled = true;
        pendingMenuAction = null;

        int menuId = menuBean.id;
        if (menuId == 412) {
            showBlurTip();
        } else if (menuId == 413) {
            showTuningTip();
        } else if (menuId == 414) {
            showSkinTip();
        } else if (menuId == 416) {
            showReflectorTip();
        } else if (isLocalAdjustMenuLast) {
            showFaceRect(EditStatus.selectedFace);
        }
        // A feature that was just loaded needs a new detection before use.
        FeatureType featureType = EffectResourceManager.getFeatureType(menuBean.id);
        // Runs only the first time a SEGMENT or MOLE_DETECT menu is selected after its model
        // finished loading, because the flag is cleared before detection starts. Every other
        // selection takes the cheaper identifyIfNeeded path.
        if ((featureType == FeatureType.SEGMENT && segmentTipPending
                || featureType == FeatureType.MOLE_DETECT && moleTipPending)
                && ProFeatureManager.getInstance().isLoaded(featureType)) {
            if (featureType == FeatureType.SEGMENT) {
                segmentTipPending = false;
            }
            if (featureType == FeatureType.MOLE_DETECT) {
                moleTipPending = false;
            }
            // identifyPersons runs this callback only if the edit round is unchanged when
            // detection ends. The callback refreshes the mole menu's enabled state. For 415 it
            // also warns when a face exists but no mole result is stored for the selected face,
            // unless popularAdapter is set.
            identifyPersons(null, () -> {
                identifyIfNeeded();
                updateMoleMenu();
                if (menuBean.id == 415) {
                    float[] states = PanelType.detectStates.get(getImageKey());
                    boolean hasFace = states != null && states[0] >= 1.0F;
                    if (!editor.getBeautyFilter().getMoleResults().containsKey(EditStatus.selectedFace)
                            && hasFace && !popularAdapter) {
                        ToastUtils.show(activity.getString(R.string.no_mole_tip));
                    }
                }
            });
        } else {
            identifyIfNeeded();
        }
        updateSliders();
        if (panelMode == 1) {
            autoSelectedPos = position;
        } else if (panelMode == 2) {
            manualSelectedPos = position;
        }

        // The acne menu swaps both sliders for the grade picker. Every other menu hides the picker
        // and leaves slider visibility to the updateSliders call above.
        if (selectedMenu != null && selectedMenu.id == 4004) {
            acneGradeView.setVisibility(View.VISIBLE);
            unidirectionalSb.setVisibility(View.INVISIBLE);
            bidirectionalSb.setVisibility(View.INVISIBLE);
        } else {
            acneGradeView.setVisibility(View.INVISIBLE);
        }
        logMenuEvent();
    }

    /**
     * Does nothing without a selection, or when the face-state entry already reports a face. For
     * menus other than 412, 413, 414 and 416 it acts only after a failed detection: it shows the
     * loading tip and replaces it with the hint 300 ms later. For those four menus it closes the
     * identify view now and once more after 300 ms.
     */
    private void identifyIfNeeded() {
        if (selectedMenu == null) {
            return;
        }
        float[] faceStates = PanelType.faceStates.get(getImageKey());
        if (faceStates != null && faceStates[0] > 0.0F) {
            return;
        }
        int menuId = selectedMenu.id;
        if (menuId != 412 && menuId != 413 && menuId != 414 && menuId != 416) {
            if (identifyFailed) {
                dismissIdentifyView();
                Pair<String, String> tipPair = getIdentifyTips(detectType);
                showIdentifyLoading(tipPair.first, tipPair.second);

                ThreadUtils.runOnMainDelayed(() -> {
                    if (isReleased()) {
                        return;
                    }
                    dismissIdentifyLoading();
                    showIdentifyHint();
                }, 300L);
            }
        } else {
            dismissIdentifyView();
            ThreadUtils.runOnMainDelayed(() -> dismissIdentifyView(), 300L);
        }
    }

    /**
     * Rechecks VIP status on each call, so a purchase made after the last updateMenus clears the
     * prompt.
     */
    @Override
    public boolean needsProUpgrade() {
        return showProHint && !VipManager.getInstance().isPro();
    }

    /**
     * Each of these four tips shows only once, because the EditStatus setter marks it before the
     * toast. All four show the same string.
     */
    private void showBlurTip() {
        if (!EditStatus.showedBeautyBlurTip) {
            EditStatus.setShowedBeautyBlurTip();
            ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    private void showTuningTip() {
        if (!EditStatus.showedBeautyTuningTip) {
            EditStatus.setShowedBeautyTuningTip();
            ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    private void showSkinTip() {
        if (!EditStatus.showedBeautySkinTip) {
            EditStatus.setShowedBeautySkinTip();
            ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    private void showReflectorTip() {
        if (!EditStatus.showedBeautyReflectorTip) {
            EditStatus.setShowedBeautyReflectorTip();
            ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    /**
     * Shared by all eight brush views. firstStart is true between strokes, so the first
     * onPathUpdate of a stroke adds a new MaskDrawInfo and later ones rewrite the last entry.
     * onFinish sets it back to true for the next stroke.
     */
    private final BaseMaskControlView.DrawControlListener maskDrawListener = new BaseMaskControlView.DrawControlListener() {
        boolean firstStart = true;

        @Override
        public void onTouchDown() {
            // For 4006, 4004 and 4005 the in-progress path is drawn on the view during the stroke;
            // onFinish turns it off again.
            boolean isPath = selectedMenu.id == 4006 || selectedMenu.id == 4004 || selectedMenu.id == 4005;
            if (isPath) {
                BaseControlView activeMaskView = getActiveMaskView();
                if (activeMaskView instanceof MaskControlView) {
                    ((MaskControlView) activeMaskView).setShowCurrentPath(true);
                }
            }
            // Each new touch clears the preview drawn during the previous stroke.
            editor.getMaskPreviewFilter().clear();
        }

        @Override
        public void onPathUpdate() {
            addMaskDraw(firstStart);
            firstStart = false;
        }

        @Override
        public void onDrawPoints(boolean intercept, float[] points) {
            if (!isReleased() && selectedMenu != null) {
                boolean isPath = selectedMenu.id == 4006 || selectedMenu.id == 4004 || selectedMenu.id == 4005;
                // refreshMask is false only for those three path menus while intercept is true, so
                // their mask upload waits until intercept ends. Other menus upload the mask on
                // every batch of points.
                boolean refreshMask = !isPath || !intercept;
                commitMaskPath(intercept, refreshMask, points);
            }
        }

        @Override
        public void onFinish() {
            // addMaskDraw has already written the stroke into the round, so the pushed step
            // includes it. Edit flags then refresh, the mask draw is committed to the editor, and
            // the live path is hidden.
            pushDrawStep();
            refreshMenuEditFlags();
            editor.commitMaskDraw();
            BaseControlView activeMaskView = getActiveMaskView();
            if (activeMaskView instanceof MaskControlView) {
                ((MaskControlView) activeMaskView).setShowCurrentPath(false);
            }
            firstStart = true;
        }

        @Override
        public void onStart() {
            showDrawRadius(false);
        }
    };

    /**
     * Uploads the active mask when refreshMask is set, then queues a preview draw. While
     * capturing, RenderThrottle.isThrottled(41L) can drop the call. A call with capture false
     * skips that check, so it always draws.
     */
    private void commitMaskPath(boolean capture, boolean refreshMask, float[] points) {
        if (RenderThrottle.isThrottled(41L) && capture) {
            return;
        }
        if (refreshMask) {
            saveMaskBitmaps(true);
        }
        // The preview filter is touched only on the render core's thread. It draws the points
        // through the current image transform using canvasDrawer.
        editor.getRenderCore().post(() -> {
            editor.getMaskPreviewFilter().setDrawing(capture);
            editor.getMaskPreviewFilter().draw(points, activity.editView.getImageTransform(), canvasDrawer);
        });
    }

    /**
     * Acne taps preview the circle and add a spot when confirmed. A null preview array passes
     * capture as false, which bypasses the throttle in commitMaskPath.
     */
    private final AcneControlView.AcneClickListener acneClickListener = new AcneControlView.AcneClickListener() {
        @Override
        public void onTouchDown() {
            if (getRoundBeautyInfo(true) != null) {
                editor.getMaskPreviewFilter().clear();
            }
        }

        @Override
        public void onPreview(float[] points) {
            commitMaskPath(points != null, true, points);
        }

        @Override
        public void onAcneAdded(float[] points) {
            addAcneBean(points);
        }
    };

    /**
     * Needs an existing acne info and returns without pushing a step otherwise. iResolution is the
     * image width over height: 3000 by 4000 gives 0.75. The view radius is divided by the editor
     * scale, so a 60 px circle at scale 2 is stored as 30 with the current grade.
     */
    private void addAcneBean(float[] points) {
        RoundBeautyInfo roundBeautyInfo = getRoundBeautyInfo(true);
        if (roundBeautyInfo == null || roundBeautyInfo.roundAcneInfo == null) {
            return;
        }
        Size nativeSize = editor.getRenderCore().getImageSize();
        roundBeautyInfo.roundAcneInfo.iResolution = nativeSize.getWidth() * 1.0F / nativeSize.getHeight();
        roundBeautyInfo.roundAcneInfo.addAcneInfoBeans(
                new RoundAcneInfo.ManualAcne(acneView.getRadius() / editor.getScale(), points, acneGrade));
        pushStep();
        requestRender();
        refreshMenuEditFlags();
    }

    /**
     * The acne circle is drawn at twice the grade radius (radius 15 gives 30), and the centre
     * circle is shown briefly.
     */
    private final MultiGradeView.GradeChangeListener gradeListener = new MultiGradeView.GradeChangeListener() {
        @Override
        public void onGradeChanged(int grade, float radius) {
            acneGrade = grade;
            acneView.setRadius(radius * 2.0F);
            showDrawRadius(true);
        }
    };

    /**
     * A version token for showDrawRadius. Each call increments it, and a delayed hide acts only if
     * no later call happened. Example: calls at 0 ms and 600 ms on a brush view. The first hide,
     * at 1000 ms, sees a newer version and does nothing; the second hides the radius at 1600 ms.
     */
    private long editVersion = 0L;

    private void showDrawRadius(boolean show) {
        editVersion++;
        long version = editVersion;
        BaseControlView activeMaskView = getActiveMaskView();
        // Brush views hide the radius after 1000 ms, and only when it was shown. The acne view
        // schedules its hide after 500 ms whatever show was. Both delayed tasks return early if
        // the panel is no longer showing.
        if (activeMaskView instanceof MaskControlView) {
            ((MaskControlView) activeMaskView).setDrawRadius(show);
            if (show) {
                activeMaskView.postDelayed(() -> {
                    if (!isShowing()) {
                        return;
                    }
                    if (version == editVersion) {
                        ((MaskControlView) activeMaskView).setDrawRadius(false);
                    }
                }, 1000L);
            }
        } else if (activeMaskView instanceof AcneControlView) {
            ((AcneControlView) activeMaskView).setDrawCenterCircle(show);
            activeMaskView.postDelayed(() -> {
                if (!isShowing()) {
                    return;
                }
                if (version == editVersion) {
                    ((AcneControlView) activeMaskView).setDrawCenterCircle(false);
                }
            }, 500L);
        }
    }

    /**
     * Same version scheme as editVersion but kept separate, so showing the radius does not cancel
     * a pending path hide, and the reverse.
     */
    private long showPathVersion = 0L;

    /**
     * The path hides after 1000 ms only if no later showDrawPath call replaced the token;
     * non-brush views are ignored.
     */
    private void showDrawPath(boolean show) {
        showPathVersion++;
        long version = showPathVersion;
        BaseControlView activeMaskView = getActiveMaskView();
        if (activeMaskView instanceof MaskControlView) {
            ((MaskControlView) activeMaskView).setShowPath(show);
            if (show) {
                activeMaskView.postDelayed(() -> {
                    if (!isShowing()) {
                        return;
                    }
                    if (version == showPathVersion) {
                        ((MaskControlView) activeMaskView).setShowPath(false);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Maps the image region in bounds onto the whole preview canvas, then lets the active view
     * draw around point x, y. Example: a 512 px canvas and bounds from x 100 to 356 give scale 2,
     * so x 150 lands at (150 - 100) × 2 = 100. The canvas is cleared first so no earlier preview
     * remains, and the save count is restored at the end.
     */
    private final BaseCutoutEditor.CanvasDrawer canvasDrawer = new BaseCutoutEditor.CanvasDrawer() {
        @Override
        public void draw(Canvas canvas, float[] points, RectF bounds) {
            float x = points[0];
            float y = points[1];
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int save = canvas.save();
            canvas.scale(canvas.getWidth() / bounds.width(), canvas.getHeight() / bounds.height());
            canvas.translate(-bounds.left, -bounds.top);
            BaseControlView activeMaskView = getActiveMaskView();
            if (activeMaskView instanceof MaskControlView) {
                ((MaskControlView) activeMaskView).drawPreview(canvas, x, y);
            } else if (activeMaskView instanceof AcneControlView) {
                ((AcneControlView) activeMaskView).drawPreview(canvas, x, y);
            }
            canvas.restoreToCount(save);
        }
    };

    /**
     * Switched on in onPanelOpened and off in onPanelClosed.
     */
    private void setTextureEnabled(boolean show) {
        editor.getSmoothFilter().setActive(show);
        editor.getEvenFilter().setActive(show);
        editor.getAcneFilter().setActive(show);
        editor.getWrinkleFilter().setActive(show);
        editor.getTeethFilter().setActive(show);
        editor.getHighlightFilter().setActive(show);
        editor.getMatteFilter().setActive(show);
    }

    /**
     * Maps progress to a 0..1 value by dividing by the bar's max (37 of 100 gives 0.37) and
     * renders live while dragging. Releasing the bar applies the final value again. In auto mode
     * the release also detaches a record that no longer matches, pushes an undo step and refreshes
     * the menus, edit flags and reset button; manual mode pushes no step here.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTracking(true);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            float value = progress / (float) seekBar.getMax();
            applyIntensity(value);
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTracking(false);
            applyIntensity(seekBar.getProgress() / (float) seekBar.getMax());
            if (panelMode == 1) {
                clearRecordIfChanged();
                pushStep();
                refreshMenus();
                refreshMenuEditFlags();
                updateResetButton();
                // The first release on 405 after opening consumes pendingDetect and shows the
                // loading refresh once.
                if (selectedMenu != null && selectedMenu.id == 405) {
                    runPendingDetect();
                }
            }
        }
    };

    /**
     * Writes into the round with create set to true, so dragging on a face that has no round or
     * PersonBeauty yet creates one. Needs a selected menu. The editor updates its params and
     * renders even when no branch wrote a value.
     */
    private void applyIntensity(float value) {
        if (selectedMenu == null) {
            return;
        }
        if (panelMode == 1) {
            RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
            if (personBeauty != null) {
                setIntensityFor(personBeauty, value);
                editor.updateParams();
                editor.render();
            }
        } else if (panelMode == 2) {
            RoundBeautyInfo manual = getRoundBeautyInfo(true);
            if (manual != null) {
                setRoundIntensity(manual, value);
                editor.updateParams();
                editor.render();
            }
        }

        editor.updateParams();
        editor.render();
    }

    /**
     * Maps an auto menu id to its PersonBeauty field. Ids not listed, including 408 and the manual
     * ids, change nothing.
     */
    private void setIntensityFor(RoundBeautyInfo.PersonBeauty personBeauty, float value) {
        switch (selectedMenu.id) {
            case 400:
                personBeauty.smoothIntensity = value;
                break;
            case 401:
                personBeauty.teethIntensity = value;
                break;
            case 402:
                personBeauty.eyebagIntensity = value;
                break;
            case 403:
                personBeauty.nasolabialIntensity = value;
                break;
            case 405:
                personBeauty.acneIntensity = value;
                break;
            case 406:
                personBeauty.skinTextureIntensity = value;
                break;
            case 407:
                personBeauty.matteIntensity = value;
                break;
            case 409:
                personBeauty.highlightIntensity = value;
                break;
            case 410:
                personBeauty.evenIntensity = value;
                break;
            case 411:
                personBeauty.lipsBrightenIntensity = value;
                break;
            case 412:
                personBeauty.blurIntensity = value;
                break;
            case 413:
                personBeauty.tuningIntensity = value;
                break;
            case 414:
                personBeauty.skinIntensity = value;
                break;
            case 415:
                personBeauty.moleIntensity = value;
                break;
            case 416:
                personBeauty.reflectorIntensity = value;
                break;
            case 418:
                personBeauty.concealIntensity = value;
                break;
            case 419:
                personBeauty.antiRedIntensity = value;
                break;
            case 1600:
                personBeauty.brightenIntensity = value;
                break;
            case 2200:
                personBeauty.eyesBrightenIntensity = value;
                break;
            default:
                break;
        }
    }

    /**
     * The manual counterpart. 4004 is absent because acne spots carry a grade instead of an
     * intensity. Each listed info in the round must be non-null.
     */
    private void setRoundIntensity(RoundBeautyInfo roundBeautyInfo, float value) {
        switch (selectedMenu.id) {
            case 4001:
                roundBeautyInfo.roundSmoothInfo.setIntensity(value);
                break;
            case 4002:
                roundBeautyInfo.roundHighlightInfo.intensity = value;
                break;
            case 4003:
                roundBeautyInfo.roundMattInfo.intensity = value;
                break;
            case 4005:
                roundBeautyInfo.roundWrinkleInfo.intensity = value;
                break;
            case 4006:
                roundBeautyInfo.roundEvenInfo.intensity = value;
                break;
            case 4007:
                roundBeautyInfo.roundEyesManualInfo.brightenIntensity = value;
                break;
            case 4008:
                roundBeautyInfo.roundTeethInfo.intensity = value;
                break;
            case 4010:
                roundBeautyInfo.roundTextureInfo.textureIntensity = value;
                break;
            default:
                break;
        }
    }

    /**
     * Clicks rejected by ClickThrottle for 200 ms are ignored. While the panel is hidden, the
     * click opens panel 7 and marks an auto enter for handleAutoEnter. Otherwise it toggles: if
     * one-key is on for the face, applyOneKeyEffect turns the flag off; if not, adjustments are
     * reset, the defaults applied, and the animation and loading started. Both branches end by
     * refreshing the UI, detaching a changed record and pushing an undo step.
     */
    private final View.OnClickListener oneKeyClickListener = clickView -> {
        if (!ClickThrottle.canClick(200L)) {
            return;
        }

        if (!isShowing()) {
            autoEnterRequested = true;
            autoEnterHandled = false;
            activity.rootView.hidePopups();
            activity.openPanel(7);
            return;
        }

        EditAnalytics.logOneKeyClick();
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(false);
        if (personBeauty != null && personBeauty.usedOneKey) {
            applyOneKeyEffect();
            requestRender();
        } else {
            resetPersonAdjust();
            setOneKeyEffect();
            int onekeyAnimCount = EditStatus.beautyOneKeyAnimCount;
            // Bumps the persisted count of one-key animations.
            EditStatus.updateBeautyOneKeyAnimCount();
            startOneKeyEffect();
            requestRender();
            runPendingEnter();
            startLoadFace();
        }
        refreshAll(false);
        updateOneKeyButton();
        refreshMenus();
        refreshMenuEditFlags();
        clearRecordIfChanged();
        pushStep();
    };

    /**
     * These three helpers set the beauty filter's two effect flags: one-key on, mask on, or both
     * off.
     */
    private void startOneKeyEffect() {
        editor.getBeautyFilter().setEffectState(true, false);
    }

    /**
     * After 200 ms, unless the panel was released, the mask effect is switched on, a render is
     * requested, and the effect is switched off again.
     */
    private void startDelayedRefresh() {
        ThreadUtils.runOnMainDelayed(() -> {
            if (isReleased()) {
                return;
            }
            startMaskEffect();
            requestRender();
            stopMaskEffect();
        }, 200L);
    }

    private void startMaskEffect() {
        editor.getBeautyFilter().setEffectState(false, true);
    }

    private void stopMaskEffect() {
        editor.getBeautyFilter().setEffectState(false, false);
    }

    /**
     * The queued task runs after the render work already queued. It then hops to the UI thread to
     * play the animation and schedule the delayed refresh.
     */
    private void startLoadFace() {
        editor.queueEvent(() -> {
            if (isReleased()) {
                return;
            }
            activity.runOnUiThread(() -> {
                playEnhanceAnimation();
                startDelayedRefresh();
            });
        });
    }

    /**
     * Blocks touches on the root view while the animation plays; the end listener lifts the block.
     * Any previous animation view is removed first, so only one exists. The animation plays once
     * from the enhance asset folder.
     */
    private void playEnhanceAnimation() {
        activity.rootView.setIntercept(true);
        if (enhanceAnimView != null) {
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }

        enhanceAnimView = new LottieAnimationView(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        enhanceAnimView.setAnimation("lottie/enhance/data.json");
        enhanceAnimView.setImageAssetsFolder("lottie/enhance/images");
        enhanceAnimView.setRepeatCount(0);
        activity.transformView.addView(enhanceAnimView, layoutParams);
        enhanceAnimView.p();

        enhanceAnimView.f(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the panel is detached when the animation ends, the touch intercept is left as
                // it is.
                if (isDetached()) {
                    return;
                }
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Closes the records list when the store holds no record after a selection.
     */
    @Override
    protected void onRecordSelected(BeautyEditRecord newBeautyRecord) {
        if (getRecordCount() == 0) {
            closeRecords();
        }
    }

    @Override
    protected void markUseLastRecordShown() {
        EditStatus.setBeautyShowedUseLastRecord(2);
    }

    @Override
    protected void saveRecord(BeautyEditRecord record) {
        BeautyRecordStore.update(record);
    }

    @Override
    protected void loadRecordList() {

    }

    @Override
    protected void clearRecords() {
        BeautyRecordStore.clear();
    }

    @Override
    protected int getRecordCount() {
        return BeautyRecordStore.count();
    }

    @Override
    protected List<BeautyEditRecord> getRecords() {
        return BeautyRecordStore.getAll();
    }

    /**
     * Snapshots the selected face's auto intensities into a new record whose id comes from the
     * current time. It starts the thumbnail save, then stores the record and marks that a record
     * exists. Returns false when the face has no PersonBeauty.
     */
    @Override
    protected boolean saveEditRecord() {
        RoundBeautyInfo.PersonBeauty pb = getPersonBeauty(false);
        if (pb == null) {
            return false;
        }
        long time = System.currentTimeMillis();
        String id = BeautyRecordStore.createRecordId(String.valueOf(time));
        String thumbPath = BeautyRecordStore.getThumbnailPath(id);
        BeautyEditRecord newBeautyRecord = new BeautyEditRecord(id, time);
        newBeautyRecord.usedOneKey = pb.usedOneKey;
        newBeautyRecord.smoothIntensity = pb.smoothIntensity;
        newBeautyRecord.teethIntensity = pb.teethIntensity;
        newBeautyRecord.eyebagIntensity = pb.eyebagIntensity;
        newBeautyRecord.nasolabialIntensity = pb.nasolabialIntensity;
        newBeautyRecord.skinTextureIntensity = pb.skinTextureIntensity;
        newBeautyRecord.matteIntensity = pb.matteIntensity;
        newBeautyRecord.acneIntensity = pb.acneIntensity;
        newBeautyRecord.moleIntensity = pb.moleIntensity;
        newBeautyRecord.highlightIntensity = pb.highlightIntensity;
        newBeautyRecord.evenIntensity = pb.evenIntensity;
        newBeautyRecord.eyeBrightenIntensity = pb.eyesBrightenIntensity;
        newBeautyRecord.lipsBrightenIntensity = pb.lipsBrightenIntensity;
        newBeautyRecord.blurIntensity = pb.blurIntensity;
        newBeautyRecord.skinIntensity = pb.skinIntensity;
        newBeautyRecord.tuningIntensity = pb.tuningIntensity;
        newBeautyRecord.reflectorIntensity = pb.reflectorIntensity;
        saveRecordAt(thumbPath);
        BeautyRecordStore.add(newBeautyRecord);
        EditStatus.setSavedBeautyEditRecord();
        return true;
    }

    /**
     * The thumbnail crop is the selected face rect, expanded by 1.4 and clamped to the image
     * bounds. Without face data, or when selectedFace is beyond the built rects, the rect 0..1 on
     * both axes is used. The save runs through the activity's ThumbnailSaver.
     */
    @Override
    protected void saveRecordAt(String pngPath) {
        float[] faceData = PanelType.faceStates.get(getImageKey());
        RectF[] rects = faceData != null ? buildFaceRects(faceData) : null;
        RectF rect;
        if (rects != null && rects.length > EditStatus.selectedFace) {
            rect = rects[EditStatus.selectedFace];
        } else {
            rect = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
        }
        Size size = editor.getRenderCore().getImageSize();
        Rect cropRect = GeometryUtil.expandRect(GeometryUtil.toRect(rect, size.getWidth(), size.getHeight()), 1.4F,
                new Rect(0, 0, size.getWidth(), size.getHeight()));
        activity.getThumbnailSaver().save(cropRect, pngPath, new ThumbnailSaver.Callback() {
            @Override
            public void onSuccess(String taskId) {
                if (isReleased()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The list is redrawn only if it is on screen when the save finishes.
                    if (!recordsRv.isShown()) {
                        return;
                    }
                    scrollY.notifyDataSetChanged();
                });
            }

            @Override
            public void onFail() {

            }
        });
    }

    /**
     * The prompt can appear at most twice: each found record bumps the counter, and the method
     * refuses once the counter reaches 2. Returns true when a lookup was started, even if it then
     * finds no record.
     */
    @Override
    protected boolean checkUseLastRecord() {
        if (EditStatus.beautyShowedUseLastRecord >= 2) {
            return false;
        }
        BeautyRecordStore.loadLastRecord(record -> {
            if (!isReleased() && record != null) {
                EditStatus.setBeautyShowedUseLastRecord(EditStatus.beautyShowedUseLastRecord + 1);
                activity.runOnUiThread(() -> showUseLastRecord(record));
            }
        });
        return true;
    }

    @Override
    protected void markRecordSaveTipShown() {
        EditStatus.setBeautyShowedEditRecordSaveTip();
    }

    @Override
    protected boolean isRecordSaveTipShown() {
        return EditStatus.beautyShowedEditRecordSaveTip;
    }

    /**
     * While records are shown, the current kind of slider is hidden and the menu list is scrolled
     * to the start, made unselectable and frozen. Hiding the records restores the selection and
     * scrolling.
     */
    @Override
    protected void onRecordsVisibleChanged(boolean visible) {
        MenuBean menu = selectedMenu;
        if (menu != null && isSkinMenu(menu.id)) {
            bidirectionalSb.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
        } else {
            unidirectionalSb.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (visible) {
            menuAdapter.setSelectable(false);
            menusRv.scrollToPosition(0);
            setMenuScrollable(false);
        } else {
            menuAdapter.setSelectedMenu(selectedMenu);
            menuAdapter.setSelectable(true);
            setMenuScrollable(true);
        }
    }

    @Override
    protected void showMenuGuide() {
        menusRv.scrollToPosition(0);
        // Posted so the first child exists once the scroll has been laid out.
        menusRv.post(() -> {
            if (isReleased()) {
                return;
            }
            showGuideAt(menusRv.getChildAt(0));
        });
    }

    /**
     * Holds back the tutorial while an auto enter is requested but not yet replayed.
     */
    @Override
    protected void onShowTutorial(PanelStyle style) {
        if (autoEnterRequested && !autoEnterHandled) {
            return;
        }
        super.onShowTutorial(style);
    }

    @Override
    public void onPanelShown(ImageBasePanel panel) {
        super.onPanelShown(panel);
    }

    @Override
    public void refreshIfActive() {
        if (!isInitialized()) {
            return;
        }
        refreshMenus();
    }

    /**
     * On tab 1 the activity is told, and the skin-moved dialog may appear unless a guide is
     * showing.
     */
    @Override
    public void onPanelTabChanged(int tab) {
        super.onPanelTabChanged(tab);
        if (tab == 1) {
            activity.onPanelTabShown(this);
            if (!activity.isShowingGuide()) {
                showSkinMovedTip();
            }
        }
    }

    /**
     * Shows the dialog once, only while this panel is not showing, and only when the app version
     * is below FeatureSwitch's skin-moved version. The flag is stored before the dialog is shown.
     */
    private void showSkinMovedTip() {
        if (EditStatus.showedBeautySkinMovedTip || isShowing() ||
                VersionUtil.getVersionCode() >= FeatureSwitch.getSkinMovedVersion()) {
            return;
        }
        EditStatus.setShowedBeautySkinMovedTip();
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setContentView(R.layout.dialog_skin_moved);
        dialog.show();
        View confirmBtn = dialog.findViewById(R.id.tv_move_confirm);
        confirmBtn.setOnClickListener(v -> {
            dialog.dismiss();
            EventReporter.report("edit_skin_move_ok", "3.6.0");
        });

        EventReporter.report("edit_skin_move_pop", "3.6.0");
    }

    @Override
    public void onPanelHidden(ImageBasePanel panel) {
        super.onPanelHidden(panel);
        if (beautyOneKeyLayout != null) {
            beautyOneKeyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelResume() {
        super.onPanelResume();
    }

    @Override
    public void onPanelReset() {
    }

    private void refreshMenus() {
        updateMenus(false);
    }

    /**
     * Recomputes pro usage over every round, stores it in showProHint and tells the activity for
     * panel 7. The menus are redrawn only while the panel is showing.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateMenus(boolean release) {
        boolean needsPro = hasProEffectsUsed() && !VipManager.getInstance().isPro();
        showProHint = needsPro;
        activity.setPanelProUsed(7, needsPro);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Enables 415 when the selected face has mole results, when no face has been identified yet,
     * or when popularAdapter is set. It is disabled only after identification found faces but no
     * result for that face. Returns early until the mole model is loaded. The menu bean must be an
     * EnableMenuBean for the cast.
     */
    private void updateMoleMenu() {
        if (!ProFeatureManager.getInstance().isLoaded(FeatureType.MOLE_DETECT)) {
            return;
        }
        float[] states = PanelType.detectStates.get(getImageKey());
        boolean identified = states != null && states[0] >= 1.0F;
        for (int i = 0; i < autoMenus.size(); i++) {
            MenuBean menuBean = autoMenus.get(i);
            if (menuBean.id == 415) {
                boolean enable = editor.getBeautyFilter().getMoleResults().containsKey(EditStatus.selectedFace)
                        || !identified || popularAdapter;
                ((EnableMenuBean) menuBean).setEnable(enable);
                // The item is redrawn only in auto mode, when the auto list is the adapter's data.
                if (panelMode == 1) {
                    menuAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onStateChanged(int oldState) {
        super.onStateChanged(oldState);
    }

    /**
     * Recomputes hasEdit for each menu from the current round and notifies only items whose flag
     * changed. Auto flags need an intensity above 0, and for 406, 415, 410 and 418 also a loaded
     * model. Manual flags need an intensity above 0 and at least one stroke. Acne needs only a
     * non-empty spot list.
     */
    final void refreshMenuEditFlags() {
        if (!isShowing()) {
            return;
        }

        if (autoMenus == null) {
            return;
        }
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(false);
        for (MenuBean menuBean : autoMenus) {
            boolean hasEdit = menuBean.hasEdit;
            // The flag is cleared first, so a menu with no matching branch, or a face with no
            // PersonBeauty, ends up false.
            menuBean.hasEdit = false;
            if (personBeauty != null) {
                if (menuBean.id == 401) {
                    menuBean.hasEdit = personBeauty.teethIntensity > 0.f;
                } else if (menuBean.id == 406) {
                    menuBean.hasEdit = personBeauty.skinTextureIntensity > 0.f
                            && ProFeatureManager.getInstance().isLoaded(FeatureType.TEXTURE);
                } else if (menuBean.id == 407) {
                    menuBean.hasEdit = personBeauty.matteIntensity > 0.f;
                } else if (menuBean.id == 405) {
                    menuBean.hasEdit = personBeauty.acneIntensity > 0.f;
                } else if (menuBean.id == 415) {
                    menuBean.hasEdit = personBeauty.moleIntensity > 0.f
                            && ProFeatureManager.getInstance().isLoaded(FeatureType.MOLE_DETECT);
                } else if (menuBean.id == 409) {
                    menuBean.hasEdit = personBeauty.highlightIntensity > 0.f;
                } else if (menuBean.id == 410) {
                    menuBean.hasEdit = personBeauty.evenIntensity > 0.f
                            && ProFeatureManager.getInstance().isLoaded(FeatureType.SEGMENT);
                } else if (menuBean.id == 411) {
                    menuBean.hasEdit = personBeauty.lipsBrightenIntensity > 0.f;
                } else if (menuBean.id == 400) {
                    menuBean.hasEdit = personBeauty.smoothIntensity > 0.f;
                } else if (menuBean.id == 402) {
                    menuBean.hasEdit = personBeauty.eyebagIntensity > 0.f;
                } else if (menuBean.id == 403) {
                    menuBean.hasEdit = personBeauty.nasolabialIntensity > 0.f;
                } else if (menuBean.id == 2200) {
                    menuBean.hasEdit = personBeauty.eyesBrightenIntensity > 0.f;
                } else if (menuBean.id == 412) {
                    menuBean.hasEdit = personBeauty.blurIntensity > 0.f;
                } else if (menuBean.id == 414) {
                    menuBean.hasEdit = personBeauty.skinIntensity > 0.f;
                } else if (menuBean.id == 413) {
                    menuBean.hasEdit = personBeauty.tuningIntensity > 0.f;
                } else if (menuBean.id == 416) {
                    menuBean.hasEdit = personBeauty.reflectorIntensity > 0.f;
                } else if (menuBean.id == 1600) {
                    menuBean.hasEdit = personBeauty.brightenIntensity > 0.f;
                } else if (menuBean.id == 418) {
                    menuBean.hasEdit = personBeauty.concealIntensity > 0.f
                            && ProFeatureManager.getInstance().isLoaded(FeatureType.SEGMENT);
                } else if (menuBean.id == 419) {
                    menuBean.hasEdit = personBeauty.antiRedIntensity > 0.f;
                }
            }
            // indexOf finds the bean in the adapter's current data.
            if (hasEdit != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(menuBean));
            }
        }

        // With no round info every manual flag becomes false.
        RoundBeautyInfo roundBeautyInfo = getRoundBeautyInfo(false);
        for (MenuBean menuBean : manualMenus) {
            boolean hasEdit = menuBean.hasEdit;
            if (roundBeautyInfo == null) {
                menuBean.hasEdit = false;
            } else if (menuBean.id == 4001) {
                RoundSmoothInfo roundSmoothInfo = roundBeautyInfo.roundSmoothInfo;
                menuBean.hasEdit = roundSmoothInfo != null && roundSmoothInfo.intensity > 0.f
                        && roundSmoothInfo.smoothInfoBeans != null && !roundSmoothInfo.smoothInfoBeans.isEmpty();
            } else if (menuBean.id == 4006) {
                RoundEvenInfo roundEvenInfo = roundBeautyInfo.roundEvenInfo;
                menuBean.hasEdit = roundEvenInfo != null && roundEvenInfo.intensity > 0.f
                        && roundEvenInfo.evenInfoBeans != null && !roundEvenInfo.evenInfoBeans.isEmpty();
            } else if (menuBean.id == 4010) {
                RoundTextureInfo textureInfo = roundBeautyInfo.roundTextureInfo;
                menuBean.hasEdit = textureInfo != null && textureInfo.textureIntensity > 0.f
                        && textureInfo.manualDrawInfos != null && !textureInfo.manualDrawInfos.isEmpty();
            } else if (menuBean.id == 4004) {
                menuBean.hasEdit = roundBeautyInfo.roundAcneInfo != null
                        && !roundBeautyInfo.roundAcneInfo.acneInfoBeans.isEmpty();
            } else if (menuBean.id == 4005) {
                RoundWrinkleInfo wrinkleInfo = roundBeautyInfo.roundWrinkleInfo;
                menuBean.hasEdit = wrinkleInfo != null && wrinkleInfo.intensity > 0.f
                        && wrinkleInfo.wrinkleInfoBeans != null && !wrinkleInfo.wrinkleInfoBeans.isEmpty();
            } else if (menuBean.id == 4008) {
                RoundTeethInfo teethInfo = roundBeautyInfo.roundTeethInfo;
                menuBean.hasEdit = teethInfo != null && teethInfo.intensity > 0.f
                        && teethInfo.teethInfoBeans != null && !teethInfo.teethInfoBeans.isEmpty();
            } else if (menuBean.id == 4007) {
                RoundBeautyInfo.RoundEyesManualInfo eyesManualInfo = roundBeautyInfo.roundEyesManualInfo;
                menuBean.hasEdit = eyesManualInfo != null && eyesManualInfo.brightenIntensity > 0.f
                        && eyesManualInfo.maskDrawInfos != null && !eyesManualInfo.maskDrawInfos.isEmpty();
            } else if (menuBean.id == 4003) {
                RoundMattInfo mattInfo = roundBeautyInfo.roundMattInfo;
                menuBean.hasEdit = mattInfo != null && mattInfo.intensity > 0.f
                        && mattInfo.mattInfoBeans != null && !mattInfo.mattInfoBeans.isEmpty();
            } else if (menuBean.id == 4002) {
                RoundHighlightInfo highlightInfo = roundBeautyInfo.roundHighlightInfo;
                menuBean.hasEdit = highlightInfo != null && highlightInfo.intensity > 0.f
                        && highlightInfo.highlightInfoBeans != null && !highlightInfo.highlightInfoBeans.isEmpty();
            }
            if (hasEdit != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(menuBean));
            }
        }
    }

    /**
     * Sets usedPro on each pro menu from every round in RoundPool, not just the current one, and
     * returns whether any is used. Non-pro menus are set to false. The person loop breaks at the
     * first person using the effect. If an auto pro effect is found, the method returns before the
     * manual loop, leaving the manual usedPro values as they were.
     */
    private boolean hasProEffectsUsed() {
        if (autoMenus == null) {
            return false;
        }
        List<RoundBeautyInfo> roundBeautyInfos = new ArrayList<>();
        List<RoundBeautyInfo.PersonBeauty> personBeauties = new ArrayList<>();
        for (EditRound<RoundBeautyInfo> round : RoundPool.getInstance().getBeautyRoundList()) {
            roundBeautyInfos.add(round.editInfo);
            personBeauties.addAll(round.editInfo.personInfos);
        }
        boolean usedAuto = false;
        for (MenuBean menuBean : autoMenus) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (RoundBeautyInfo.PersonBeauty personBeauty : personBeauties) {
                if (menuBean.id == 401) {
                    menuBean.usedPro = personBeauty.teethIntensity > 0.f;
                } else if (menuBean.id == 406) {
                    menuBean.usedPro = personBeauty.skinTextureIntensity > 0.f;
                } else if (menuBean.id == 407) {
                    menuBean.usedPro = personBeauty.matteIntensity > 0.f;
                } else if (menuBean.id == 405) {
                    menuBean.usedPro = personBeauty.acneIntensity > 0.f;
                } else if (menuBean.id == 415) {
                    menuBean.usedPro = personBeauty.moleIntensity > 0.f;
                } else if (menuBean.id == 409) {
                    menuBean.usedPro = personBeauty.highlightIntensity > 0.f;
                } else if (menuBean.id == 410) {
                    menuBean.usedPro = personBeauty.evenIntensity > 0.f;
                } else if (menuBean.id == 411) {
                    menuBean.usedPro = personBeauty.lipsBrightenIntensity > 0.f;
                } else if (menuBean.id == 400) {
                    menuBean.usedPro = personBeauty.smoothIntensity > 0.f;
                } else if (menuBean.id == 402) {
                    menuBean.usedPro = personBeauty.eyebagIntensity > 0.f;
                } else if (menuBean.id == 403) {
                    menuBean.usedPro = personBeauty.nasolabialIntensity > 0.f;
                } else if (menuBean.id == 2200) {
                    menuBean.usedPro = personBeauty.eyesBrightenIntensity > 0.f;
                } else if (menuBean.id == 412) {
                    menuBean.usedPro = personBeauty.blurIntensity > 0.f;
                } else if (menuBean.id == 414) {
                    menuBean.usedPro = personBeauty.skinIntensity > 0.f;
                } else if (menuBean.id == 413) {
                    menuBean.usedPro = personBeauty.tuningIntensity > 0.f;
                } else if (menuBean.id == 416) {
                    menuBean.usedPro = personBeauty.reflectorIntensity > 0.f;
                } else if (menuBean.id == 1600) {
                    menuBean.usedPro = personBeauty.brightenIntensity > 0.f;
                } else if (menuBean.id == 418) {
                    menuBean.usedPro = personBeauty.concealIntensity > 0.f;
                } else if (menuBean.id == 419) {
                    menuBean.usedPro = personBeauty.antiRedIntensity > 0.f;
                }
                if (menuBean.usedPro) {
                    break;
                }
            }
            usedAuto = usedAuto || menuBean.usedPro;
        }
        if (usedAuto) {
            return true;
        }

        boolean usedManual = false;
        for (MenuBean menuBean : manualMenus) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (RoundBeautyInfo roundBeautyInfo : roundBeautyInfos) {
                if (menuBean.id == 4001) {
                    RoundSmoothInfo roundSmoothInfo = roundBeautyInfo.roundSmoothInfo;
                    menuBean.usedPro = roundSmoothInfo != null && roundSmoothInfo.intensity > 0.f
                            && roundSmoothInfo.smoothInfoBeans != null && !roundSmoothInfo.smoothInfoBeans.isEmpty();
                } else if (menuBean.id == 4006) {
                    RoundEvenInfo roundEvenInfo = roundBeautyInfo.roundEvenInfo;
                    menuBean.usedPro = roundEvenInfo != null && roundEvenInfo.intensity > 0.f
                            && roundEvenInfo.evenInfoBeans != null && !roundEvenInfo.evenInfoBeans.isEmpty();
                } else if (menuBean.id == 4010) {
                    RoundTextureInfo textureInfo = roundBeautyInfo.roundTextureInfo;
                    menuBean.usedPro = textureInfo != null && textureInfo.textureIntensity > 0.f
                            && textureInfo.manualDrawInfos != null && !textureInfo.manualDrawInfos.isEmpty();
                } else if (menuBean.id == 4004) {
                    menuBean.usedPro = roundBeautyInfo.roundAcneInfo != null
                            && !roundBeautyInfo.roundAcneInfo.acneInfoBeans.isEmpty();
                } else if (menuBean.id == 4005) {
                    RoundWrinkleInfo wrinkleInfo = roundBeautyInfo.roundWrinkleInfo;
                    menuBean.usedPro = wrinkleInfo != null && wrinkleInfo.intensity > 0.f
                            && wrinkleInfo.wrinkleInfoBeans != null && !wrinkleInfo.wrinkleInfoBeans.isEmpty();
                } else if (menuBean.id == 4008) {
                    RoundTeethInfo teethInfo = roundBeautyInfo.roundTeethInfo;
                    menuBean.usedPro = teethInfo != null && teethInfo.intensity > 0.f
                            && teethInfo.teethInfoBeans != null && !teethInfo.teethInfoBeans.isEmpty();
                } else if (menuBean.id == 4007) {
                    RoundBeautyInfo.RoundEyesManualInfo eyesManualInfo = roundBeautyInfo.roundEyesManualInfo;
                    menuBean.usedPro = eyesManualInfo != null && eyesManualInfo.brightenIntensity > 0.f
                            && eyesManualInfo.maskDrawInfos != null && !eyesManualInfo.maskDrawInfos.isEmpty();
                } else if (menuBean.id == 4003) {
                    RoundMattInfo mattInfo = roundBeautyInfo.roundMattInfo;
                    menuBean.usedPro = mattInfo != null && mattInfo.intensity > 0.f
                            && mattInfo.mattInfoBeans != null && !mattInfo.mattInfoBeans.isEmpty();
                } else if (menuBean.id == 4002) {
                    RoundHighlightInfo highlightInfo = roundBeautyInfo.roundHighlightInfo;
                    menuBean.usedPro = highlightInfo != null && highlightInfo.intensity > 0.f
                            && highlightInfo.highlightInfoBeans != null && !highlightInfo.highlightInfoBeans.isEmpty();
                }
                if (menuBean.usedPro) {
                    break;
                }
            }
            usedManual = usedManual || menuBean.usedPro;
        }
        return usedManual;
    }

    /**
     * While a finger is down, every filter's round id is -1. On release it is set back to the edit
     * round. Other actions leave it unchanged.
     */
    @Override
    public void onTouchFeedback(MotionEvent event) {
        if (editor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getBeautyFilter().setRoundId(-1);
            editor.getSmoothFilter().setRoundId(-1);
            editor.getEvenFilter().setRoundId(-1);
            editor.getAcneFilter().setRoundId(-1);
            editor.getEyesFilter().setRoundId(-1);
            editor.getWrinkleFilter().setRoundId(-1);
            editor.getTeethFilter().setRoundId(-1);
            editor.getHighlightFilter().setRoundId(-1);
            editor.getMatteFilter().setRoundId(-1);
            editor.getTextureFilter().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getBeautyFilter().setRoundId(getEditRoundId());
            editor.getSmoothFilter().setRoundId(getEditRoundId());
            editor.getEvenFilter().setRoundId(getEditRoundId());
            editor.getAcneFilter().setRoundId(getEditRoundId());
            editor.getEyesFilter().setRoundId(getEditRoundId());
            editor.getWrinkleFilter().setRoundId(getEditRoundId());
            editor.getTeethFilter().setRoundId(getEditRoundId());
            editor.getHighlightFilter().setRoundId(getEditRoundId());
            editor.getMatteFilter().setRoundId(getEditRoundId());
            editor.getTextureFilter().setRoundId(getEditRoundId());
        }
    }

    /**
     * Clears the preview round id on all ten filters.
     */
    @Override
    protected void resetPreviewRounds() {
        if (editor != null) {
            editor.getBeautyFilter().setPreviewRoundId(-1);
            editor.getSmoothFilter().setPreviewRoundId(-1);
            editor.getEvenFilter().setPreviewRoundId(-1);
            editor.getAcneFilter().setPreviewRoundId(-1);
            editor.getEyesFilter().setPreviewRoundId(-1);
            editor.getWrinkleFilter().setPreviewRoundId(-1);
            editor.getTeethFilter().setPreviewRoundId(-1);
            editor.getHighlightFilter().setPreviewRoundId(-1);
            editor.getMatteFilter().setPreviewRoundId(-1);
            editor.getTextureFilter().setPreviewRoundId(-1);
        }
    }

    /**
     * Clears the selected record in the list.
     */
    private void clearIntensities() {
        updateSelectedRecord(null);
    }

    /**
     * Finds the entry for EditStatus.selectedFace in the edit round. With create set to true it
     * also creates the round through getEditRound and adds an entry for that face. Returns null
     * when there is no round, or when create is false and the face has no entry.
     */
    private RoundBeautyInfo.PersonBeauty getPersonBeauty(boolean create) {
        EditRound<RoundBeautyInfo> round = getEditRound(create);
        if (round == null) {
            return null;
        }
        RoundBeautyInfo.PersonBeauty pi = round.editInfo.findPersonInfos(EditStatus.selectedFace);
        if (pi == null && create) {
            pi = new RoundBeautyInfo.PersonBeauty();
            pi.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(pi);
        }
        return pi;
    }

    /**
     * With create set to true, fills an empty round with a RoundBeautyInfo for the edit round id.
     * Null when there is no round.
     */
    private RoundBeautyInfo getRoundBeautyInfo(boolean create) {
        EditRound<RoundBeautyInfo> round = getEditRound(create);
        if (round == null) {
            return null;
        }
        RoundBeautyInfo roundBeautyInfo = round.editInfo;
        if (roundBeautyInfo == null && create) {
            roundBeautyInfo = new RoundBeautyInfo(getEditRoundId());
            round.editInfo = roundBeautyInfo;
        }
        return roundBeautyInfo;
    }

    /**
     * After a record loads, the first menu is selected. The adjust guide appears if the face has
     * no adjustments.
     */
    @Override
    protected void onRecordLoaded(BeautyEditRecord newBeautyRecord) {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
        if (personBeauty == null) {
            return;
        }
        menusRv.scrollToPosition(0);
        menuAdapter.callSelectPosition(0);
        if (!personBeauty.isAdjusted()) {
            showAdjustGuide(0);
        }
    }

    /**
     * Order matters: the tutorial check and the result are applied before the menu is
     * auto-selected, and the identifying and failed flags are cleared last.
     */
    @Override
    protected void onFaceDetected(boolean isSuccess, float[] faceStates) {
        super.onFaceDetected(isSuccess, faceStates);
        checkShowTutorial(PanelStyle.BEAUTIFY_FACE);
        applyFaceDetectResult();
        updateOneKeyVisibility();
        autoSelectMenu();
        identifying = false;
        identifyFailed = false;
    }

    /**
     * Shown only while the panel is showing, at least one face is reported and popularAdapter is
     * false.
     */
    private void updateOneKeyVisibility() {
        if (beautyOneKeyLayout != null) {
            float[] faceData = PanelType.faceStates.get(getImageKey());
            boolean show = isShowing() && faceData != null
                    && faceData[0] > 0.0F && !popularAdapter;
            beautyOneKeyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Toggles the button between selected with the close label and unselected with the enhance
     * label, based on the face's usedOneKey.
     */
    private void updateOneKeyButton() {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(false);
        boolean selected = personBeauty != null && personBeauty.usedOneKey;
        beautyOneKeyLayout.setSelected(selected);
        beautyOneKeyNameTv.setText(getString(
                selected ? R.string.menu_close_enhance : R.string.menu_magic_enhance));
    }

    // Each face takes 568 floats: the face box starts at 565, the box-relative head rect at 561.
    private RectF[] buildFaceRects(float[] faceStates) {
        if (faceStates == null) {
            return null;
        }
        // Integer division drops a trailing partial block. An array shorter than 568 gives a count
        // of 0 and returns null.
        int count = faceStates.length / 568;
        if (count == 0) {
            return null;
        }
        RectF[] rects = new RectF[count];
        for (int i = 0; i < count; i++) {
            int start = i * 568;
            int rs = start + 561;
            int rectS = start + 565;
            float fw = faceStates[rectS + 2] - faceStates[rectS];
            float fh = faceStates[rectS + 3] - faceStates[rectS + 1];
            // Box-relative edges are scaled by the box size. A box from 0.3 to 0.7 (fw 0.4) with a
            // relative left of 0.25 gives l = 0.3 + 0.25 × 0.4 = 0.4.
            float l = faceStates[rectS] + faceStates[rs] * fw;
            float t = faceStates[rectS + 1] + faceStates[rs + 1] * fh;
            float r = faceStates[rectS] + faceStates[rs + 2] * fw;
            float bottom = faceStates[rectS + 1] + faceStates[rs + 3] * fh;
            // The top edge moves up by 10% of the rect height, clamped at 0: t 0.2 and bottom 0.6
            // give 0.2 - 0.04 = 0.16.
            t = Math.max(0.0F, t - (bottom - t) * 0.1F);
            rects[i] = new RectF(l, t, r, bottom);
        }
        return rects;
    }

    /**
     * A first face-state value above 1 counts as several faces and shows the person selector. A
     * value of 0, or missing data, clears faceDetected and shows the hint. With at most one face
     * the selector is removed and the mole menu refreshed.
     */
    private void applyFaceDetectResult() {
        float[] faceStates = PanelType.faceStates.get(getImageKey());
        boolean hasMultiFace = faceStates != null && faceStates[0] > 1.0F;
        if (faceStates != null && faceStates[0] != 0.0F) {
            faceDetected = true;
        } else {
            faceDetected = false;
            showIdentifyHint();
        }
        if (hasMultiFace) {
            showPersonSelectView(buildFaceRects(faceStates), EditStatus.selectedFace);
        } else {
            removePersonSelectView();
            updateMoleMenu();
        }
    }

    /**
     * Returns null when the face data yields no rects or the base view is null. Otherwise the base
     * view gets the panel's head rects, and the multi-face button and mole menu are refreshed.
     */
    @Override
    protected PersonSelectView buildPersonSelectView(float[] faceRectPoints, boolean hasFace) {
        RectF[] rects = buildFaceRects(faceRectPoints);
        if (rects == null) {
            return null;
        }
        PersonSelectView pv = super.buildPersonSelectView(faceRectPoints, hasFace);
        if (pv == null) {
            return null;
        }
        pv.setRects(rects);
        updateMultiFaceButton();
        updateMoleMenu();
        return pv;
    }

    /**
     * Builds all nine views once per opening. The canvas size comes from the render viewport. Each
     * brush view starts invisible with a radius midway between RADIUS_MIN and RADIUS_MAX. The acne
     * view starts at twice the grade view's minimum radius, centred in the control layout. The
     * texture filter gets sizes from the same viewport.
     */
    private void createMaskViews() {
        if (smoothMaskView != null) {
            return;
        }
        int[] crop = editor.getRenderCore().getViewport();
        activity.getTransformHelper().setCanvasSize(crop[0], crop[1], crop[2], crop[3]);
        if (smoothMaskView == null) {
            smoothMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            smoothMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(smoothMaskView, lp);
            smoothMaskView.setOnDrawControlListener(maskDrawListener);
            // The midpoint radius: bounds of 10 and 50 give 10 + 40 / 2 = 30.
            smoothMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            smoothMaskView.setVisibility(View.INVISIBLE);
        }

        if (evenMaskView == null) {
            evenMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            evenMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(evenMaskView, lp);
            evenMaskView.setOnDrawControlListener(maskDrawListener);
            evenMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            evenMaskView.setVisibility(View.INVISIBLE);
        }

        if (acneView == null) {
            acneView = new AcneControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            acneView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(acneView, lp);
            acneView.setRadius(acneGradeView.getMinRadius() * 2.0F);
            acneView.setCenter(getControlLayout().getWidth() / 2.0F, getControlLayout().getHeight() / 2.0F);
            acneView.setOnAcneClickListener(acneClickListener);
        }

        if (eyesMaskView == null) {
            eyesMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            eyesMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(eyesMaskView, lp);
            eyesMaskView.setOnDrawControlListener(maskDrawListener);
            eyesMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            eyesMaskView.setVisibility(View.INVISIBLE);
        }

        if (wrinkleMaskView == null) {
            wrinkleMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            wrinkleMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(wrinkleMaskView, lp);
            wrinkleMaskView.setOnDrawControlListener(maskDrawListener);
            wrinkleMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            wrinkleMaskView.setVisibility(View.INVISIBLE);
        }

        if (teethMaskView == null) {
            teethMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            teethMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(teethMaskView, lp);
            teethMaskView.setOnDrawControlListener(maskDrawListener);
            teethMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            teethMaskView.setVisibility(View.INVISIBLE);
        }

        if (highlightMaskView == null) {
            highlightMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            highlightMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(highlightMaskView, lp);
            highlightMaskView.setOnDrawControlListener(maskDrawListener);
            highlightMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            highlightMaskView.setVisibility(View.INVISIBLE);
        }

        if (matteMaskView == null) {
            matteMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            matteMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(matteMaskView, lp);
            matteMaskView.setOnDrawControlListener(maskDrawListener);
            matteMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            matteMaskView.setVisibility(View.INVISIBLE);
        }

        if (textureMaskView == null) {
            textureMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textureMaskView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(textureMaskView, lp);
            textureMaskView.setOnDrawControlListener(maskDrawListener);
            textureMaskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) / 2.0F);
            textureMaskView.setVisibility(View.INVISIBLE);
            editor.getTextureFilter().setSizes(new Size(crop[0], crop[1]), new Size(crop[2], crop[3]));
        }
    }

    /**
     * Detaches and releases each view and nulls its field, so createMaskViews builds new ones on
     * the next opening.
     */
    private void removeMaskViews() {
        if (smoothMaskView != null) {
            getControlLayout().removeView(smoothMaskView);
            smoothMaskView.release();
            smoothMaskView = null;
        }
        if (evenMaskView != null) {
            getControlLayout().removeView(evenMaskView);
            evenMaskView.release();
            evenMaskView = null;
        }
        if (acneView != null) {
            getControlLayout().removeView(acneView);
            acneView.release();
            acneView = null;
        }
        if (eyesMaskView != null) {
            getControlLayout().removeView(eyesMaskView);
            eyesMaskView.release();
            eyesMaskView = null;
        }
        if (wrinkleMaskView != null) {
            getControlLayout().removeView(wrinkleMaskView);
            wrinkleMaskView.release();
            wrinkleMaskView = null;
        }
        if (teethMaskView != null) {
            getControlLayout().removeView(teethMaskView);
            teethMaskView.release();
            teethMaskView = null;
        }
        if (highlightMaskView != null) {
            getControlLayout().removeView(highlightMaskView);
            highlightMaskView.release();
            highlightMaskView = null;
        }
        if (matteMaskView != null) {
            getControlLayout().removeView(matteMaskView);
            matteMaskView.release();
            matteMaskView = null;
        }
        if (textureMaskView != null) {
            getControlLayout().removeView(textureMaskView);
            textureMaskView.release();
            textureMaskView = null;
        }
    }

    /**
     * Calls reset on every existing view, keeping it attached.
     */
    private void releaseMaskViews() {
        if (smoothMaskView != null) {
            smoothMaskView.reset();
        }
        if (evenMaskView != null) {
            evenMaskView.reset();
        }
        if (eyesMaskView != null) {
            eyesMaskView.reset();
        }
        if (wrinkleMaskView != null) {
            wrinkleMaskView.reset();
        }
        if (teethMaskView != null) {
            teethMaskView.reset();
        }
        if (highlightMaskView != null) {
            highlightMaskView.reset();
        }
        if (matteMaskView != null) {
            matteMaskView.reset();
        }
        if (textureMaskView != null) {
            textureMaskView.reset();
        }
        if (acneView != null) {
            acneView.reset();
        }
    }

    /**
     * Only smoothMaskView is checked, because the views are created and removed together.
     */
    private void hideMaskViews() {
        ViewGroup maskView = smoothMaskView;
        if (maskView == null) {
            return;
        }
        maskView.setVisibility(View.INVISIBLE);
        evenMaskView.setVisibility(View.INVISIBLE);
        acneView.setVisibility(View.INVISIBLE);
        eyesMaskView.setVisibility(View.INVISIBLE);
        wrinkleMaskView.setVisibility(View.INVISIBLE);
        teethMaskView.setVisibility(View.INVISIBLE);
        highlightMaskView.setVisibility(View.INVISIBLE);
        matteMaskView.setVisibility(View.INVISIBLE);
        textureMaskView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hands the round's stroke lists to the brush views, so they redraw after undo, redo or a
     * round reset. The acne view is not loaded here. Each info in the round must be non-null.
     */
    private void loadMaskBeans(RoundBeautyInfo info) {
        MaskControlView maskView = smoothMaskView;
        if (maskView == null) {
            return;
        }
        maskView.setMaskInfoBeanList(info.roundSmoothInfo.getSmoothInfoBeans());
        evenMaskView.setMaskInfoBeanList(info.roundEvenInfo.getEvenInfoBeans());
        eyesMaskView.setMaskInfoBeanList(info.roundEyesManualInfo.getMaskDrawInfos());
        wrinkleMaskView.setMaskInfoBeanList(info.roundWrinkleInfo.getWrinkleInfoBeans());
        teethMaskView.setMaskInfoBeanList(info.roundTeethInfo.getTeethInfoBeans());
        highlightMaskView.setMaskInfoBeanList(info.roundHighlightInfo.getHighlightInfoBeans());
        matteMaskView.setMaskInfoBeanList(info.roundMattInfo.getMattInfoBeans());
        textureMaskView.setMaskInfoBeanList(info.roundTextureInfo.getManualDrawInfos());
    }

    /**
     * A new stroke adds a MaskDrawInfo built from the view's current points and paint. Later
     * updates in the same stroke replace the last entry. Acne (4004) and any other id fall to
     * default and store nothing.
     */
    private void addMaskDraw(boolean newPath) {
        RoundBeautyInfo info = getRoundBeautyInfo(true);
        if (info == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 4001:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(smoothMaskView.getCurrentPointFList(), smoothMaskView.getPaint());
                    info.roundSmoothInfo.addSmoothInfoBeans(drawInfo);
                    break;
                }
                info.roundSmoothInfo.updateLastSmoothInfoBeans(smoothMaskView.getCurrentPointFList(), smoothMaskView.getPaint());
                break;
            case 4002:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(highlightMaskView.getCurrentPointFList(), highlightMaskView.getPaint());
                    info.roundHighlightInfo.addHighlightInfoBeans(drawInfo);
                    break;
                }
                info.roundHighlightInfo.updateLastHighlightInfoBeans(highlightMaskView.getCurrentPointFList(), highlightMaskView.getPaint());
                break;
            case 4003:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(matteMaskView.getCurrentPointFList(), matteMaskView.getPaint());
                    info.roundMattInfo.addMattInfoBeans(drawInfo);
                    break;
                }
                info.roundMattInfo.updateLastMattInfoBeans(matteMaskView.getCurrentPointFList(), matteMaskView.getPaint());
                break;
            case 4005:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(wrinkleMaskView.getCurrentPointFList(), wrinkleMaskView.getPaint());
                    info.roundWrinkleInfo.addWrinkleInfoBeans(drawInfo);
                    break;
                }
                info.roundWrinkleInfo.updateLastWrinkleInfoBeans(wrinkleMaskView.getCurrentPointFList(), wrinkleMaskView.getPaint());
                break;
            case 4006:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(evenMaskView.getCurrentPointFList(), evenMaskView.getPaint());
                    info.roundEvenInfo.addEvenInfoBeans(drawInfo);
                    break;
                }
                info.roundEvenInfo.updateLastEvenInfoBeans(evenMaskView.getCurrentPointFList(), evenMaskView.getPaint());
                break;
            case 4007:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(eyesMaskView.getCurrentPointFList(), eyesMaskView.getPaint());
                    info.roundEyesManualInfo.addEyeInfoBeans(drawInfo);
                    break;
                }
                info.roundEyesManualInfo.updateLastEyeInfoBeans(eyesMaskView.getCurrentPointFList(), eyesMaskView.getPaint());
                break;
            case 4008:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(teethMaskView.getCurrentPointFList(), teethMaskView.getPaint());
                    info.roundTeethInfo.addTeethInfoBeans(drawInfo);
                    break;
                }
                info.roundTeethInfo.updateLastTeethInfoBeans(teethMaskView.getCurrentPointFList(), teethMaskView.getPaint());
                break;
            case 4010:
                if (newPath) {
                    MaskDrawInfo drawInfo = new MaskDrawInfo(textureMaskView.getCurrentPointFList(), textureMaskView.getPaint());
                    info.roundTextureInfo.addManualDrawInfo(drawInfo);
                    break;
                }
                info.roundTextureInfo.updateLastManualDrawInfo(textureMaskView.getCurrentPointFList(), textureMaskView.getPaint());
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the render queue. With onlySelected false, every existing view's bitmap becomes a
     * texture for its filter. With onlySelected true, only the selected menu's does, as read when
     * the task runs. The second createTexture argument is distinct for each filter. The texture
     * filter takes the bitmap itself, and the acne filter rebuilds its own mask.
     */
    protected void saveMaskBitmaps(boolean onlySelected) {
        if (!onlySelected) {
            editor.queueEvent(() -> {
                BaseMaskControlView smoothView = smoothMaskView;
                if (smoothView != null) {
                    int textureId = BitmapUtil.createTexture(smoothView.getCanvasBitmap(), 1);
                    editor.getSmoothFilter().setMaskTexture(textureId);
                }
                BaseMaskControlView evenView = evenMaskView;
                if (evenView != null) {
                    int textureId = BitmapUtil.createTexture(evenView.getCanvasBitmap(), 2);
                    editor.getEvenFilter().setMaskTexture(textureId);
                }
                if (acneView != null) {
                    editor.getAcneFilter().updateMask();
                }
                BaseMaskControlView eyesView = eyesMaskView;
                if (eyesView != null) {
                    int textureId = BitmapUtil.createTexture(eyesView.getCanvasBitmap(), 3);
                    editor.getEyesFilter().setMaskTexture(textureId);
                }
                BaseMaskControlView wrinkleView = wrinkleMaskView;
                if (wrinkleView != null) {
                    int textureId = BitmapUtil.createTexture(wrinkleView.getCanvasBitmap(), 4);
                    editor.getWrinkleFilter().setMaskTexture(textureId);
                }
                BaseMaskControlView teethView = teethMaskView;
                if (teethView != null) {
                    int textureId = BitmapUtil.createTexture(teethView.getCanvasBitmap(), 5);
                    editor.getTeethFilter().setMaskTexture(textureId);
                }
                BaseMaskControlView highlightView = highlightMaskView;
                if (highlightView != null) {
                    int textureId = BitmapUtil.createTexture(highlightView.getCanvasBitmap(), 6);
                    editor.getHighlightFilter().setMaskTexture(textureId);
                }
                BaseMaskControlView matteView = matteMaskView;
                if (matteView != null) {
                    int textureId = BitmapUtil.createTexture(matteView.getCanvasBitmap(), 7);
                    editor.getMatteFilter().setMaskTexture(textureId);
                }
                if (textureMaskView != null) {
                    editor.getTextureFilter().setMaskBitmap(textureMaskView.getCanvasBitmap());
                }
            });
        } else {
            editor.queueEvent(() -> {
                // The selected-only task rechecks release because it may run after the panel
                // closed.
                if (!isReleased()) {
                    MenuBean menu = selectedMenu;
                    if (menu != null) {
                        switch (menu.id) {
                            case 4001: {
                                BaseMaskControlView view = smoothMaskView;
                                if (view != null) {
                                    int textureId = BitmapUtil.createTexture(view.getCanvasBitmap(), 1);
                                    editor.getSmoothFilter().setMaskTexture(textureId);
                                }
                                break;
                            }
                            case 4002: {
                                BaseMaskControlView view = highlightMaskView;
                                if (view != null) {
                                    int textureId = BitmapUtil.createTexture(view.getCanvasBitmap(), 6);
                                    editor.getHighlightFilter().setMaskTexture(textureId);
                                }
                                break;
                            }
                            case 4003: {
                                BaseMaskControlView view = matteMaskView;
                                if (view != null) {
                                    int textureId = BitmapUtil.createTexture(view.getCanvasBitmap(), 7);
                                    editor.getMatteFilter().setMaskTexture(textureId);
                                }
                                break;
                            }
                            case 4004:
                                editor.getAcneFilter().updateMask();
                                break;
                            case 4005: {
                                BaseMaskControlView view = wrinkleMaskView;
                                if (view != null) {
                                    int textureId = BitmapUtil.createTexture(view.getCanvasBitmap(), 4);
                                    editor.getWrinkleFilter().setMaskTexture(textureId);
                                }
                                break;
                            }
                            case 4006: {
                                BaseMaskControlView view = evenMaskView;
                                if (view != null) {
                                    int textureId = BitmapUtil.createTexture(view.getCanvasBitmap(), 2);
                                    editor.getEvenFilter().setMaskTexture(textureId);
                                }
                                break;
                            }
                            case 4007: {
                                BaseMaskControlView view = eyesMaskView;
                                if (view != null) {
                                    int textureId = BitmapUtil.createTexture(view.getCanvasBitmap(), 3);
                                    editor.getEyesFilter().setMaskTexture(textureId);
                                }
                                break;
                            }
                            case 4008: {
                                BaseMaskControlView view = teethMaskView;
                                if (view != null) {
                                    int textureId = BitmapUtil.createTexture(view.getCanvasBitmap(), 5);
                                    editor.getTeethFilter().setMaskTexture(textureId);
                                }
                                break;
                            }
                            case 4010:
                                if (textureMaskView != null) {
                                    editor.getTextureFilter().setMaskBitmap(textureMaskView.getCanvasBitmap());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean isProcessing() {
        return loadingShowing || super.isProcessing();
    }

    /**
     * noiseEditRecord zeroes the face's adjustments; otherwise the record is applied after the
     * identify check.
     */
    @Override
    protected void onApplyRecord(BeautyEditRecord newBeautyRecord, boolean noiseEditRecord) {
        if (noiseEditRecord) {
            resetBeautyAdjust();
        } else {
            applyRecordWithCheck(newBeautyRecord);
        }
    }

    /**
     * Returns early when identification must run first. If the face has adjustments that differ
     * from the record and no record attached, the user is asked to save them before the record
     * replaces them. Otherwise the record applies at once. Params that hasTimeConsumingParams
     * reports use up pendingApply once.
     */
    private void applyRecordWithCheck(BeautyEditRecord newBeautyRecord) {
        if (identifyBeforeApply(newBeautyRecord)) {
            return;
        }
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
        if (personBeauty == null) {
            return;
        }
        Runnable task = () -> {
            applyRecord(newBeautyRecord);
            updateSelectedRecord(newBeautyRecord);
            updateOneKeyButton();
            updateResetButton();
            updateSliders();
            refreshMenus();
            refreshMenuEditFlags();
            pushStep();
            if (personBeauty.hasTimeConsumingParams()) {
                runPendingApply();
            }
        };
        if (personBeauty.record == null && personBeauty.isAdjusted() && !isSameAsRecord(newBeautyRecord, personBeauty)) {
            askSaveCurrentEdit(saveFused -> task.run());
        } else {
            task.run();
        }
    }

    /**
     * Exact float comparison over the same fields that saveEditRecord copies.
     */
    private boolean isSameAsRecord(BeautyEditRecord beautyRecord, RoundBeautyInfo.PersonBeauty personBeauty) {
        return personBeauty.usedOneKey == beautyRecord.usedOneKey &&
                personBeauty.smoothIntensity == beautyRecord.smoothIntensity &&
                personBeauty.teethIntensity == beautyRecord.teethIntensity &&
                personBeauty.eyebagIntensity == beautyRecord.eyebagIntensity &&
                personBeauty.nasolabialIntensity == beautyRecord.nasolabialIntensity &&
                personBeauty.skinTextureIntensity == beautyRecord.skinTextureIntensity &&
                personBeauty.matteIntensity == beautyRecord.matteIntensity &&
                personBeauty.acneIntensity == beautyRecord.acneIntensity &&
                personBeauty.moleIntensity == beautyRecord.moleIntensity &&
                personBeauty.highlightIntensity == beautyRecord.highlightIntensity &&
                personBeauty.evenIntensity == beautyRecord.evenIntensity &&
                personBeauty.eyesBrightenIntensity == beautyRecord.eyeBrightenIntensity &&
                personBeauty.lipsBrightenIntensity == beautyRecord.lipsBrightenIntensity &&
                personBeauty.blurIntensity == beautyRecord.blurIntensity &&
                personBeauty.skinIntensity == beautyRecord.skinIntensity &&
                personBeauty.tuningIntensity == beautyRecord.tuningIntensity &&
                personBeauty.reflectorIntensity == beautyRecord.reflectorIntensity;
    }

    /**
     * Returns true only when the record needs identification and no face is known yet. In that
     * case it shows the loading tip, then the hint 300 ms later, and the caller stops.
     */
    private boolean identifyBeforeApply(BeautyEditRecord beautyEditRecord) {
        if (!beautyEditRecord.needIdentify()) {
            dismissIdentifyView();
            return false;
        }
        float[] faceStates = PanelType.faceStates.get(getImageKey());
        if (faceStates != null && faceStates[0] > 0.0F) {
            return false;
        }
        dismissIdentifyView();
        Pair<String, String> tipPair = getIdentifyTips(detectType);
        showIdentifyLoading(tipPair.first, tipPair.second);

        ThreadUtils.runOnMainDelayed(() -> {
            if (isReleased()) {
                return;
            }
            dismissIdentifyLoading();
            showIdentifyHint();
        }, 300L);
        return true;
    }

    private void dismissIdentifyView() {
        if (identifyView != null) {
            identifyView.dismiss();
            identifyView = null;
        }
    }

    /**
     * Once the face's intensities stop matching its record, the record link is dropped and the
     * list selection cleared.
     */
    private void clearRecordIfChanged() {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(false);
        if (personBeauty != null) {
            BeautyEditRecord record = personBeauty.record;
            if (record != null && !isSameAsRecord(record, personBeauty)) {
                personBeauty.record = null;
                updateSelectedRecord(null);
            }
        }
    }

    /**
     * The auto-enter replay runs before any queued feature-intent menu.
     */
    @Override
    protected void onPanelEntered() {
        super.onPanelEntered();
        handleAutoEnter();
        runPendingMenuAction();
    }

    /**
     * Waits until detectStates has an entry for the image. The action stays queued while
     * menuIdHandled is false.
     */
    private void runPendingMenuAction() {
        if (pendingMenuAction != null && PanelType.detectStates.containsKey(getImageKey())) {
            pendingMenuAction.run();
            if (menuIdHandled) {
                pendingMenuAction = null;
            }
        }
    }

    /**
     * Replays the one-key click once, and only if the button is shown. Touches are blocked until
     * the render queue drains and the main thread runs the click.
     */
    private void handleAutoEnter() {
        if (autoEnterRequested && !autoEnterHandled && beautyOneKeyLayout.isShown()) {
            autoEnterHandled = true;
            activity.rootView.setIntercept(true);
            editor.queueEvent(() -> ThreadUtils.runOnMain(() -> {
                if (isReleased()) {
                    return;
                }
                activity.rootView.setIntercept(false);
                beautyOneKeyLayout.callOnClick();
            }));
        }
    }

    /**
     * Runs detection limited to the rect the user drew. The null callback makes the result go
     * through onFaceDetected.
     */
    @Override
    protected void onIdentifyRequested(PanelType.BODY type, IdentifyControlView identifyView) {
        identifyPersons(identifyView.getIdentifyRect(), null);
    }

    private void autoSelectMenu() {
        if (!handleAutoEnterFeature()) {
            scrollToFirstValidMenu();
        }
    }

    /**
     * Picks the first menu in the current mode's list whose id is positive and not 2600. A list
     * with no such menu selects nothing.
     */
    private void scrollToFirstValidMenu() {
        if (panelMode == 1) {
            for (int i = 0; i < autoMenus.size(); i++) {
                if (autoMenus.get(i).id != 2600 && autoMenus.get(i).id > 0) {
                    menusRv.scrollToPosition(0);
                    menuAdapter.callSelectPosition(i);
                    return;
                }
            }
            return;
        }
        for (int i = 0; i < manualMenus.size(); i++) {
            if (manualMenus.get(i).id != 2600 && manualMenus.get(i).id > 0) {
                menusRv.scrollToPosition(0);
                menuAdapter.selectManualPosition(i);
                break;
            }
        }
    }

    /**
     * popularAdapter is cleared on any face choice. The face rect shows unless 412, 413, 414 or
     * 416 is selected. State refreshes only when the position is non-negative and differs from the
     * selected face; refreshAll(true) then restores the menu from the step.
     */
    @Override
    protected void onFaceSelected(int position) {
        popularAdapter = false;
        if (canShowMask()) {
            showFaceRect(position);
        }
        setFaceIndex(position);
        activity.getPersonSelectView().setSelectRect(position);
        if (position >= 0 && EditStatus.selectedFace != position) {
            EditStatus.selectedFace = position;
            updateMoleMenu();
            refreshAll(true);
            updateOneKeyButton();
            pushStep();
            refreshMenuEditFlags();
        }
    }

    private void setFaceIndex(int faceIndex) {
        editor.getBeautyFilter().setFaceIndex(faceIndex);
    }

    /**
     * Reports the menu's innerName. Model images and faces with one-key on add further events.
     */
    private void logMenuEvent() {
        EventReporter.report("beauty_" + selectedMenu.innerName, "2.1.0");
        if (activity.isModel) {
            EventReporter.report(String.format("model_%s", selectedMenu.innerName), "2.1.0");
        }

        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(false);
        if (personBeauty != null && personBeauty.usedOneKey) {
            EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, selectedMenu.innerName), "2.6.3");
        }
    }

    /**
     * Reads the integer beautyMenuId from the feature intent's panel map. Does nothing if the
     * media came from the last edit, a menu was already selected, or the id is missing or
     * negative. A matching auto menu is queued for selection after detection. 408 queues a one-key
     * click and tries it at once. Returns true when an action was queued.
     */
    private boolean handleAutoEnterFeature() {
        BaseEditMedia media = activity.editMedia;
        FeatureIntent featureIntent = media.featureIntent;
        if (featureIntent == null || featureIntent.panelMap == null
                || media.fromLastEdit() || menuIdHandled) {
            return false;
        }
        int selectMenuId = -1;
        Object roundMenuId = activity.editMedia.featureIntent.panelMap.get("beautyMenuId");
        if (roundMenuId instanceof Integer) {
            selectMenuId = (Integer) roundMenuId;
        }
        if (selectMenuId < 0) {
            return false;
        }
        MenuBean faceMenuBean = null;
        for (MenuBean menuBean : autoMenus) {
            if (menuBean.id == selectMenuId) {
                faceMenuBean = menuBean;
                break;
            }
        }
        if (faceMenuBean != null) {
            MenuBean targetMenuBean = faceMenuBean;
            pendingMenuAction = () -> menuAdapter.selectMenu(targetMenuBean);
        } else if (selectMenuId == 408) {
            pendingMenuAction = () -> {
                menuIdHandled = true;
                if (beautyOneKeyLayout.isShown()) {
                    beautyOneKeyLayout.callOnClick();
                }
            };
            runPendingMenuAction();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Zeroes the one-key flag and the intensities that records track, drops the record link, then
     * refreshes the UI and pushes an undo step.
     */
    private void resetBeautyAdjust() {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
        if (personBeauty == null) {
            return;
        }
        personBeauty.record = null;
        personBeauty.usedOneKey = false;
        personBeauty.smoothIntensity = 0.f;
        personBeauty.teethIntensity = 0.f;
        personBeauty.eyebagIntensity = 0.f;
        personBeauty.nasolabialIntensity = 0.f;
        personBeauty.skinTextureIntensity = 0.f;
        personBeauty.matteIntensity = 0.f;
        personBeauty.acneIntensity = 0.f;
        personBeauty.moleIntensity = 0.f;
        personBeauty.highlightIntensity = 0.f;
        personBeauty.evenIntensity = 0.f;
        personBeauty.eyesBrightenIntensity = 0.f;
        personBeauty.lipsBrightenIntensity = 0.f;
        personBeauty.blurIntensity = 0.f;
        personBeauty.skinIntensity = 0.f;
        personBeauty.tuningIntensity = 0.f;
        personBeauty.reflectorIntensity = 0.f;
        requestRender();
        updateSelectedRecord(null);
        updateOneKeyButton();
        updateSliders();
        updateResetButton();
        refreshMenus();
        refreshMenuEditFlags();
        pushStep();
    }

    /**
     * New rounds are registered in RoundPool at once.
     */
    @Override
    protected EditRound<RoundBeautyInfo> createRound(int roundId) {
        EditRound<RoundBeautyInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBeautyInfo(round.id);
        addRound(round);
        return round;
    }

    private void addRound(EditRound<RoundBeautyInfo> round) {
        RoundPool.getInstance().addBeautyRound(round);
    }

    /**
     * Copies the step's round data into the pool round with the same id. The pool must hold that
     * id.
     */
    private void updateRoundInfo(EditRound<RoundBeautyInfo> round) {
        EditRound<RoundBeautyInfo> poolRound = RoundPool.getInstance().findBeautyRound(round.id);
        RoundBeautyInfo info = poolRound.editInfo;
        info.updateBeautyInfo(round.editInfo);
    }

    @Override
    protected void deleteRound(int roundId) {
        removeRound(roundId);
    }

    private void removeRound(int roundId) {
        RoundPool.getInstance().deleteBeautyRound(roundId);
    }

    /**
     * popularScrolling is enabled only when the face has adjustments. A null popularScrolling is
     * skipped.
     */
    protected void updateResetButton() {
        if (popularScrolling == null) {
            return;
        }
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(false);
        boolean enable = personBeauty != null && personBeauty.isAdjusted();
        popularScrolling.setEnabled(enable);
    }

    /**
     * The face is restored first. A missing step or round removes the current round. With no local
     * round, a copy of the step round is added. With the same id, the pool round is updated in
     * place. A different id changes nothing.
     */
    private void restoreFuncStep(FuncStep<RoundBeautyInfo> step) {
        restoreFaceStep(step);
        if (step == null || step.round == null) {
            removeRound(getEditRoundId());
            clearCurrentRound();
            return;
        }
        EditRound<RoundBeautyInfo> localRound = getEditRound(false);
        if (localRound == null) {
            addRoundCopy(step.round);
        } else if (localRound.id == step.round.id) {
            updateRoundInfo(step.round);
        }
    }

    /**
     * The copy becomes currentRound only while the panel shows.
     */
    private void addRoundCopy(EditRound<RoundBeautyInfo> round) {
        EditRound<RoundBeautyInfo> newRound = round.instanceCopy();
        addRound(newRound);
        if (isShowing()) {
            currentRound = newRound;
        }
    }

    /**
     * Used for redo while the panel is hidden: re-adds the step's round and restores its image, if
     * the step has one.
     */
    private void restoreStepRound(RoundStep<RoundBeautyInfo> step) {
        if (step == null) {
            return;
        }
        EditRound<RoundBeautyInfo> round = step.round;
        if (round != null) {
            addRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            restoreImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * A null step means face 0. When hidden, only the static index changes. When showing, the
     * selector, the filter's face index, the button and a tip follow.
     */
    private void restoreFaceStep(FuncStep<RoundBeautyInfo> step) {
        int selectedFace = step != null ? step.person : 0;
        if (selectedFace == EditStatus.selectedFace) {
            return;
        }
        if (!isShowing()) {
            EditStatus.selectedFace = selectedFace;
            return;
        }
        EditStatus.selectedFace = selectedFace;
        activity.getPersonSelectView().setSelectRect(EditStatus.selectedFace);
        setFaceIndex(EditStatus.selectedFace);
        updateOneKeyButton();
        showFaceSwitchTip();
    }

    /**
     * The tip is one-based: index 0 is shown as 1.
     */
    private void showFaceSwitchTip() {
        activity.showTip(true, String.format(getString(R.string.switch_face), (EditStatus.selectedFace + 1)));
        showFaceRect(EditStatus.selectedFace);
    }

    /**
     * Copies the record's intensities into the face and links the record.
     */
    private void applyRecord(BeautyEditRecord beautyEditRecord) {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
        if (personBeauty == null) {
            return;
        }
        personBeauty.record = beautyEditRecord;
        personBeauty.smoothIntensity = beautyEditRecord.smoothIntensity;
        personBeauty.teethIntensity = beautyEditRecord.teethIntensity;
        personBeauty.eyebagIntensity = beautyEditRecord.eyebagIntensity;
        personBeauty.nasolabialIntensity = beautyEditRecord.nasolabialIntensity;
        personBeauty.skinTextureIntensity = beautyEditRecord.skinTextureIntensity;
        personBeauty.matteIntensity = beautyEditRecord.matteIntensity;
        personBeauty.acneIntensity = beautyEditRecord.acneIntensity;
        personBeauty.moleIntensity = beautyEditRecord.moleIntensity;
        personBeauty.highlightIntensity = beautyEditRecord.highlightIntensity;
        personBeauty.evenIntensity = beautyEditRecord.evenIntensity;
        personBeauty.eyesBrightenIntensity = beautyEditRecord.eyeBrightenIntensity;
        personBeauty.lipsBrightenIntensity = beautyEditRecord.lipsBrightenIntensity;
        personBeauty.blurIntensity = beautyEditRecord.blurIntensity;
        personBeauty.skinIntensity = beautyEditRecord.skinIntensity;
        personBeauty.tuningIntensity = beautyEditRecord.tuningIntensity;
        personBeauty.reflectorIntensity = beautyEditRecord.reflectorIntensity;

        // 保存的美颜达到一键美颜的效果
        RoundBeautyInfo.PersonBeauty oneKeyBeauty = new RoundBeautyInfo.PersonBeauty();
        applyOneKeyDefaults(oneKeyBeauty);
        // usedOneKey stays true only if the record used one-key and intensitiesSame finds the face
        // matching a fresh template with the defaults. Changed intensities clear it.
        boolean hasUsedOneKey = beautyEditRecord.usedOneKey && personBeauty.intensitiesSame(oneKeyBeauty);
        personBeauty.usedOneKey = hasUsedOneKey;

        requestRender();
    }

    /**
     * The three runPending methods each use their flag once, show the loading refresh, and return
     * whether they did.
     */
    private boolean runPendingEnter() {
        if (!pendingEnter) {
            return false;
        }
        pendingEnter = false;
        showLoadingRefresh();
        return true;
    }

    private boolean runPendingApply() {
        if (!pendingApply) {
            return false;
        }
        pendingApply = false;
        showLoadingRefresh();
        return true;
    }

    private boolean runPendingDetect() {
        if (!pendingDetect) {
            return false;
        }
        pendingDetect = false;
        showLoadingRefresh();
        return true;
    }

    /**
     * Shows loading and saves the round asynchronously. Then, on the UI thread, it hides loading
     * and runs the task. Release is checked on both threads, so a closed panel runs nothing.
     */
    private void runWithLoading(Runnable task) {
        showLoading(true);
        pendingAsyncCount++;
        saveRoundAsync(saveFused -> {
            if (isReleased()) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (isReleased()) {
                    return;
                }
                showLoading(false);
                task.run();
            });
        });
    }

    private void updateUndoRedo() {
        activity.updateUndoRedo(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
    }

    /**
     * Pushes the step, then updates the activity's undo and redo buttons from the stacker.
     */
    private void pushStep() {
        pushStepTo(projectorLayoutManager);
        updateUndoRedo();
    }

    /**
     * Stamps the current menu id into the live round, so restoreFromStep can reselect it. Then it
     * pushes a step holding the round's instanceCopy and the selected face. A missing round pushes
     * a step with a null round, which restoreFuncStep treats as removal.
     */
    private void pushStepTo(StepStacker<FuncStep<RoundBeautyInfo>> stacker) {
        EditRound round = RoundPool.getInstance().findBeautyRound(getEditRoundId());
        if (round != null) {
            RoundBaseInfo editInfo = round.editInfo;
            if (editInfo != null) {
                ((RoundBeautyInfo) editInfo).currentStepMenuId = selectedMenu.id;
            }
        }
        EditRound roundCopy = round != null ? round.instanceCopy() : null;
        stacker.push(new FuncStep<>(2, roundCopy, EditStatus.selectedFace));
    }

    private void pushDrawStep() {
        pushStep();
    }

    private void updateRecordButton() {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(false);
        updateSelectedRecord(personBeauty != null ? personBeauty.record : null);
    }

    /**
     * Reselects the menu stamped in the restored round. An id found in the manual list switches to
     * manual mode; otherwise the panel switches to auto. An id not found selects index 0 without
     * changing selectedMenu. Without a round, the current mode is re-entered with force.
     */
    private void restoreFromStep() {
        int selectIndex = 0;
        boolean isManual = false;
        EditRound<RoundBeautyInfo> round = getEditRound(false);
        if (round == null || round.editInfo == null) {
            if (panelMode == 1) {
                enterAutoMode(true);
            } else if (panelMode == 2) {
                enterManualMode(true);
            }
            return;
        }
        int selectMenuId = round.editInfo.currentStepMenuId;

        for (MenuBean menuBean : manualMenus) {
            if (menuBean.id == selectMenuId) {
                isManual = true;
                break;
            }
        }

        if (isManual && panelMode == 1) {
            switchToManualMode();
        } else if (!isManual && panelMode == 2) {
            switchToAutoMode();
        }

        List<MenuBean> menus = isManual ? manualMenus : autoMenus;
        for (int i = 0; i < menus.size(); i++) {
            MenuBean menuBean = menus.get(i);
            if (menuBean.id == selectMenuId) {
                selectIndex = i;
                selectedMenu = menuBean;
                break;
            }
        }

        if (panelMode == 1) {
            menuAdapter.changeSelectPosition(selectIndex);
            menuAdapter.callSelectPosition(selectIndex);
        } else if (panelMode == 2) {
            menuAdapter.selectManualPosition(selectIndex);
        }
    }

    /**
     * Undo while hidden: restores the previous step's image or resets it, then removes the undone
     * round. A null step clears all rounds.
     */
    private void restoreStepPair(RoundStep<RoundBeautyInfo> step, RoundStep previous) {
        if (previous == null || previous.roundImage == null) {
            editor.resetImage();
        } else {
            RoundStep.RoundImage frontImage = previous.roundImage;
            restoreImage(frontImage.path, frontImage.width, frontImage.height);
        }

        if (step == null) {
            clearRounds();
            return;
        }
        EditRound<RoundBeautyInfo> curRound = step.round;
        if (curRound != null) {
            removeRound(curRound.id);
        }
    }

    private void clearRounds() {
        RoundPool.getInstance().clearBeautyRound();
    }

    private void setMenuScrollable(boolean canScroll) {
        SmoothLinearLayoutManager layoutManager = (SmoothLinearLayoutManager) menusRv.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.setCanScroll(canScroll);
        }
    }

    /**
     * Only 414 uses the bidirectional bar.
     */
    private boolean isSkinMenu(int menuId) {
        return menuId == 414;
    }

    /**
     * The face rect is not shown for 412, 413, 414 or 416; isLocalAdjustMenu is the opposite test.
     */
    private boolean canShowMask() {
        if (selectedMenu != null) {
            int menuId = selectedMenu.id;
            if (menuId == 412 || menuId == 413 || menuId == 414 || menuId == 416) {
                return false;
            }
        }
        return true;
    }

    private boolean isLocalAdjustMenu() {
        if (selectedMenu != null) {
            int menuId = selectedMenu.id;
            if (menuId == 412 || menuId == 413 || menuId == 414 || menuId == 416) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the activity's loading dialog until the render queue reaches this task.
     */
    private void showLoadingRefresh() {
        loadingShowing = true;
        activity.showLoadingDialog(true);
        editor.queueEvent(() -> {
            if (isReleased()) {
                return;
            }
            activity.runOnUiThread(() -> {
                activity.showLoadingDialog(false);
                loadingShowing = false;
            });
        });
    }

    private void resetPersonAdjust() {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
        if (personBeauty != null) {
            personBeauty.resetAdjustParams();
        }
    }

    private void setOneKeyEffect() {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
        if (personBeauty != null) {
            applyOneKeyDefaults(personBeauty);
        }
    }

    private void applyOneKeyEffect() {
        RoundBeautyInfo.PersonBeauty personBeauty = getPersonBeauty(true);
        if (personBeauty == null) {
            return;
        }
        mergeOneKey(personBeauty);
    }

    /**
     * Applies the defaults template through setIntensitiesIfUnequals and then clears usedOneKey,
     * so a second click turns the one-key state off.
     */
    private void mergeOneKey(RoundBeautyInfo.PersonBeauty pb) {
        RoundBeautyInfo.PersonBeauty template = new RoundBeautyInfo.PersonBeauty();
        applyOneKeyDefaults(template);
        pb.setIntensitiesIfUnequals(template);
        pb.usedOneKey = false;
    }

    /**
     * Sets only seven intensities and the flag; other fields keep their values. That is why the
     * click handler resets adjustments first.
     */
    private void applyOneKeyDefaults(RoundBeautyInfo.PersonBeauty roundBeauty) {
        roundBeauty.usedOneKey = true;
        roundBeauty.smoothIntensity = 0.6f;
        roundBeauty.evenIntensity = 0.6f;
        roundBeauty.acneIntensity = 1.0f;
        roundBeauty.eyebagIntensity = 0.6f;
        roundBeauty.nasolabialIntensity = 0.6f;
        roundBeauty.eyesBrightenIntensity = 0.3f;
        roundBeauty.brightenIntensity = 0.2f;
    }

    /**
     * Zooms 3× to the face only when exactly one face is reported.
     */
    @Override
    protected void onSingleFaceZoom(float operateFrameXRatio) {
        float[] faceData = PanelType.faceStates.get(getImageKey());
        if (faceData != null && faceData[0] == 1.0F) {
            RectF[] faceRects = buildFaceRects(faceData);
            if (faceRects != null) {
                zoomToRect(GeometryUtil.toScreenRect(faceRects[0], operateFrameXRatio), 3.0F);
            }
        }
    }

    /**
     * faceIndex must be non-negative and within the built rects. The zoom factor is 3.
     */
    @Override
    protected void onFaceZoom(int faceIndex, float operateFrameXRatio) {
        float[] faceData = PanelType.faceStates.get(getImageKey());
        if (faceData == null) {
            return;
        }
        if (faceIndex >= faceData.length || faceIndex < 0) {
            return;
        }
        RectF[] faceRects = buildFaceRects(faceData);
        if (faceRects != null && faceIndex < faceRects.length) {
            RectF faceRect = faceRects[faceIndex];
            RectF screenRect = GeometryUtil.toScreenRect(faceRect, operateFrameXRatio);
            zoomToRect(screenRect, 3.0F);
        }
    }

    /**
     * Reports one done event per effect across every face of every round. eventDone holds the ids
     * already reported, with -1 used for the auto-enter event. beauty_donewithedit follows if any
     * effect was reported.
     */
    private void logDoneEvents() {
        EventReporter.report("beauty_done", "2.1.0");

        List<Integer> eventDone = new ArrayList<>();
        boolean hasApplyRecord = false;
        List<EditRound<RoundBeautyInfo>> rounds = RoundPool.getInstance().getBeautyRoundList();
        for (EditRound<RoundBeautyInfo> round : rounds) {
            for (RoundBeautyInfo.PersonBeauty pb : round.editInfo.personInfos) {
                if (!eventDone.contains(408) && pb.usedOneKey) {
                    eventDone.add(408);
                    EventReporter.report(String.format("beauty_%s_done", "auto"), "2.2.0");
                    EventReporter.report(String.format("beauty_auto_%s_done", autoSessionId), "2.6.3");
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "auto"), "2.1.0");
                    }
                }

                if (pb.usedOneKey && !eventDone.contains(-1)) {
                    Boolean autoEnter = autoEnterRecords.get(round.id);
                    if (autoEnter != null && autoEnter) {
                        eventDone.add(-1);
                        EventReporter.report("beauty_auto_enter_done", "3.6.0");
                    }
                }

                if (!eventDone.contains(400) && pb.smoothIntensity > 0) {
                    eventDone.add(400);
                    EventReporter.report(String.format("beauty_%s_done", "smooth"), "2.1.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "smooth"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "modelLog"), "2.1.0");
                    }
                }
                if (!eventDone.contains(401) && pb.teethIntensity > 0) {
                    eventDone.add(401);
                    EventReporter.report(String.format("beauty_%s_done", "teeth"), "2.1.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "teeth"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "teeth"), "2.1.0");
                    }
                }
                if (!eventDone.contains(410) && pb.evenIntensity > 0) {
                    eventDone.add(410);
                    EventReporter.report(String.format("beauty_%s_done", "even"), "2.2.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "even"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "even"), "2.1.0");
                    }
                }
                // Nasolabial is tested in the else branch. So for a face that reports eyebags
                // here, nasolabial can only be reported through another face.
                if (!eventDone.contains(402) && pb.eyebagIntensity > 0) {
                    eventDone.add(402);
                    EventReporter.report(String.format("beauty_%s_done", "eyebags"), "2.1.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "eyebags"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "eyebags"), "2.1.0");
                    }
                } else if (!eventDone.contains(403) && pb.nasolabialIntensity > 0) {
                    eventDone.add(403);
                    EventReporter.report(String.format("beauty_%s_done", "nasolabial"), "2.1.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "nasolabial"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "nasolabial"), "2.1.0");
                    }
                }
                if (!eventDone.contains(405) && pb.acneIntensity > 0) {
                    eventDone.add(405);
                    EventReporter.report(String.format("beauty_%s_done", "acne"), "2.2.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "acne"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "acne"), "2.1.0");
                    }
                }
                if (!eventDone.contains(415) && pb.moleIntensity > 0) {
                    eventDone.add(415);
                    EventReporter.report(String.format("beauty_%s_done", "mole"), "2.2.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "mole"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "mole"), "2.1.0");
                    }
                }
                if (!eventDone.contains(406) && pb.skinTextureIntensity > 0) {
                    eventDone.add(406);
                    EventReporter.report(String.format("beauty_%s_done", "texture"), "2.2.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "texture"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "texture"), "2.1.0");
                    }
                }
                if (!eventDone.contains(407) && pb.matteIntensity > 0) {
                    eventDone.add(407);
                    EventReporter.report(String.format("beauty_%s_done", "matte"), "2.2.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "matte"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "matte"), "2.1.0");
                    }
                }
                if (!eventDone.contains(409) && pb.highlightIntensity > 0) {
                    eventDone.add(409);
                    EventReporter.report(String.format("beauty_%s_done", "highlight"), "2.3.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "highlight"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "highlight"), "2.1.0");
                    }
                }
                if (!eventDone.contains(411) && pb.lipsBrightenIntensity > 0) {
                    eventDone.add(411);
                    EventReporter.report(String.format("beauty_%s_done", "brightlips"), "2.3.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "brightlips"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "brightlips"), "2.1.0");
                    }
                }
                if (!eventDone.contains(2200) && pb.eyesBrightenIntensity > 0) {
                    eventDone.add(2200);
                    EventReporter.report(String.format("beauty_%s_done", "brighteye"), "2.3.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "brighteye"), "2.6.3");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "brighteye"), "2.1.0");
                    }
                }
                if (!eventDone.contains(412) && pb.blurIntensity > 0) {
                    eventDone.add(412);
                    EventReporter.report(String.format("beauty_%s_done", "blur"), "3.4.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "blur"), "3.4.0");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "blur"), "3.4.0");
                    }
                }
                if (!eventDone.contains(413) && pb.tuningIntensity > 0) {
                    eventDone.add(413);
                    EventReporter.report(String.format("beauty_%s_done", "tuning"), "3.4.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "tuning"), "3.4.0");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "tuning"), "3.4.0");
                    }
                }
                if (!eventDone.contains(414) && pb.skinIntensity != 0) {
                    eventDone.add(414);
                    EventReporter.report(String.format("edit_%s_done", "skin"), "3.4.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "skin"), "3.4.0");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "skin"), "3.4.0");
                    }
                }
                if (!eventDone.contains(416) && pb.reflectorIntensity != 0) {
                    eventDone.add(416);
                    EventReporter.report(String.format("beauty_%s_done", "reflector"), "4.8.0");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        EventReporter.report(String.format("beauty_auto_%s_%s", autoSessionId, "reflector"), "3.4.0");
                    }
                    if (activity.isModel) {
                        EventReporter.report(String.format("model_%s_done", "reflector"), "3.4.0");
                    }
                }
                // Any face with an applied record triggers the record events below.
                hasApplyRecord = hasApplyRecord || pb.record != null;
            }
        }
        if (!eventDone.isEmpty()) {
            EventReporter.report("beauty_donewithedit", "2.1.0");
        }
        // When scrollChangeListener is true, a guide-specific event is added.
        if (hasApplyRecord) {
            EventReporter.report("beauty_myedit_apply_done", "3.5.0");
            if (scrollChangeListener) {
                EventReporter.report("beauty_myedit_guide_apply_done", "3.5.0");
            }
        }
    }

    /**
     * While hidden, only round steps of editType 2, or null, are handled, through the pool. While
     * showing, the panel's own stacker moves forward, and the masks, textures and UI are reloaded.
     */
    @Override
    public void onStepRedo(EditStep newStep) {
        if (!isShowing()) {
            if (newStep == null || newStep.editType == 2) {
                restoreStepRound((RoundStep<RoundBeautyInfo>) newStep);
                refreshMenus();
            }
            return;
        }
        restoreFuncStep(projectorLayoutManager.next());
        loadMaskBeans(getRoundBeautyInfo(true));
        saveMaskBitmaps(false);
        requestRender();
        updateUndoRedo();
        refreshMenus();
        refreshMenuEditFlags();
        refreshAll(false);
        updateOneKeyButton();
    }

    /**
     * The undo counterpart: restoreStepPair when hidden, and the stacker's prev() when showing.
     */
    @Override
    public void onStepUndone(EditStep removingStep, EditStep prevStep) {
        if (!isShowing()) {
            if (removingStep == null || removingStep.editType == 2) {
                restoreStepPair((RoundStep<RoundBeautyInfo>) removingStep, (RoundStep) prevStep);
                refreshMenus();
            }
            return;
        }
        restoreFuncStep(projectorLayoutManager.prev());
        loadMaskBeans(getRoundBeautyInfo(true));
        saveMaskBitmaps(false);
        requestRender();
        updateUndoRedo();
        refreshMenus();
        refreshMenuEditFlags();
        refreshAll(false);
        updateOneKeyButton();
    }

    private void onResetHook() {
    }

    /**
     * Adds a copy of the restored step's round to the pool.
     */
    @Override
    public void onStepRestored(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addBeautyRound(step.round.instanceCopy());
        }
        refreshMenus();
        refreshMenuEditFlags();
    }

    @Override
    protected void onRedoAvailable() {
        updateOneKeyVisibility();
    }

    @Override
    protected void onUndoAvailable() {
        updateOneKeyVisibility();
    }

    /**
     * When restoreStep is true, the menu is first reselected from the round, then the slider and
     * buttons refresh.
     */
    private void refreshAll(boolean restoreStep) {
        if (restoreStep) {
            restoreFromStep();
        }
        updateSliders();
        updateResetButton();
        updateRecordButton();
    }

    /**
     * Hides both bars for 408 or no selection. Otherwise the other bar is hidden. The matching bar
     * shows unless the records list is on screen or the menu is 4004. Progress is the intensity
     * times max, truncated: 0.375 with max 100 gives 37. Reading uses create set to true, so it
     * can create the round.
     */
    private void updateSliders() {
        if (selectedMenu == null || selectedMenu.id == 408) {
            unidirectionalSb.setVisibility(View.INVISIBLE);
            bidirectionalSb.setVisibility(View.INVISIBLE);
        } else {
            boolean bilateral = isSkinMenu(selectedMenu.id);
            AdjustBubbleSeekBar seekBar = bilateral ? bidirectionalSb : unidirectionalSb;
            if (bilateral) {
                unidirectionalSb.setVisibility(View.INVISIBLE);
            } else {
                bidirectionalSb.setVisibility(View.INVISIBLE);
            }
            if (selectedMenu.id == 4004) {
                seekBar.setVisibility(View.INVISIBLE);
            } else {
                seekBar.setVisibility(recordsRv.isShown() ? View.INVISIBLE : View.VISIBLE);
            }
            int progress = 0;
            if (panelMode == 1) {
                float value = getIntensity(getPersonBeauty(true));
                progress = (int) (value * seekBar.getMax());
            } else if (panelMode == 2) {
                float value = getManualIntensity(getRoundBeautyInfo(true));
                progress = (int) (value * seekBar.getMax());
            }
            seekBar.setProgress(progress);
        }
    }

    /**
     * Reads the field that setIntensityFor writes. Unmapped ids and a null face give 0.
     */
    private float getIntensity(RoundBeautyInfo.PersonBeauty personBeauty) {
        if (personBeauty == null) {
            return 0f;
        }
        switch (selectedMenu.id) {
            case 400:
                return personBeauty.smoothIntensity;
            case 401:
                return personBeauty.teethIntensity;
            case 402:
                return personBeauty.eyebagIntensity;
            case 403:
                return personBeauty.nasolabialIntensity;
            case 405:
                return personBeauty.acneIntensity;
            case 406:
                return personBeauty.skinTextureIntensity;
            case 407:
                return personBeauty.matteIntensity;
            case 409:
                return personBeauty.highlightIntensity;
            case 410:
                return personBeauty.evenIntensity;
            case 411:
                return personBeauty.lipsBrightenIntensity;
            case 412:
                return personBeauty.blurIntensity;
            case 413:
                return personBeauty.tuningIntensity;
            case 414:
                return personBeauty.skinIntensity;
            case 415:
                return personBeauty.moleIntensity;
            case 416:
                return personBeauty.reflectorIntensity;
            case 418:
                return personBeauty.concealIntensity;
            case 419:
                return personBeauty.antiRedIntensity;
            case 1600:
                return personBeauty.brightenIntensity;
            case 2200:
                return personBeauty.eyesBrightenIntensity;
            default:
                return 0f;
        }
    }

    /**
     * Reads the field that setRoundIntensity writes. Acne, unmapped ids and a null info give 0.
     */
    private float getManualIntensity(RoundBeautyInfo roundBeautyInfo) {
        if (roundBeautyInfo == null) {
            return 0f;
        }
        switch (selectedMenu.id) {
            case 4001:
                return roundBeautyInfo.roundSmoothInfo.getIntensity();
            case 4002:
                return roundBeautyInfo.roundHighlightInfo.intensity;
            case 4003:
                return roundBeautyInfo.roundMattInfo.intensity;
            case 4005:
                return roundBeautyInfo.roundWrinkleInfo.intensity;
            case 4006:
                return roundBeautyInfo.roundEvenInfo.intensity;
            case 4007:
                return roundBeautyInfo.roundEyesManualInfo.brightenIntensity;
            case 4008:
                return roundBeautyInfo.roundTeethInfo.intensity;
            case 4010:
                return roundBeautyInfo.roundTextureInfo.textureIntensity;
            default:
                return 0f;
        }
    }

    @Override
    public boolean canExit() {
        if (!isInitialized()) {
            return super.canExit();
        }
        return true;
    }

    /**
     * Collects each effect's save event once across every face and round, then reports them
     * together; the auto-enter event is reported immediately. Any collected event marks panel 7
     * saved. Records, one-key and conceal use get their own logs.
     */
    @Override
    public void onSaveEdit() {
        if (!isInitialized()) {
            return;
        }
        List<EditRound<RoundBeautyInfo>> rounds = RoundPool.getInstance().getBeautyRoundList();
        if (rounds.isEmpty()) {
            return;
        }
        List<String> saveEvents = new ArrayList<>();
        Set<Integer> eventDone = new ArraySet<>();
        boolean hasApplyRecord = false;
        boolean autoed = false;
        boolean hasConcealRegion = false;
        for (EditRound<RoundBeautyInfo> round : rounds) {
            for (RoundBeautyInfo.PersonBeauty pb : round.editInfo.personInfos) {
                if (pb.usedOneKey && !eventDone.contains(408)) {
                    eventDone.add(408);
                    saveEvents.add("savewith_beauty_auto");
                    saveEvents.add("savewith_beauty_auto_" + autoSessionId);
                    autoed = true;
                }

                if (pb.usedOneKey && !eventDone.contains(-1)) {
                    Boolean autoEnter = autoEnterRecords.get(round.id);
                    if (autoEnter != null && autoEnter) {
                        eventDone.add(-1);
                        EventReporter.report("savewith_beauty_auto_enter", "2.1.0");
                    }
                }

                if (pb.smoothIntensity > 0 && !eventDone.contains(400)) {
                    eventDone.add(400);
                    saveEvents.add("savewith_beauty_smooth");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "smooth"));
                    }
                }
                if (pb.teethIntensity > 0 && !eventDone.contains(401)) {
                    eventDone.add(401);
                    saveEvents.add("savewith_beauty_teeth");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "teeth"));
                    }
                }
                if (pb.eyebagIntensity > 0 && !eventDone.contains(402)) {
                    eventDone.add(402);
                    saveEvents.add("savewith_beauty_eyebag");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "eyebag"));
                    }
                }
                if (pb.nasolabialIntensity > 0 && !eventDone.contains(403)) {
                    eventDone.add(403);
                    saveEvents.add("savewith_beauty_nasolabial");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "nasolabial"));
                    }
                }
                if (pb.acneIntensity > 0 && !eventDone.contains(405)) {
                    eventDone.add(405);
                    saveEvents.add("savewith_beauty_acne");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "acne"));
                    }
                }
                if (pb.moleIntensity > 0 && !eventDone.contains(415)) {
                    eventDone.add(415);
                    saveEvents.add("savewith_beauty_mole");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "mole"));
                    }
                }
                if (pb.evenIntensity > 0 && !eventDone.contains(410)) {
                    eventDone.add(410);
                    saveEvents.add("savewith_beauty_even");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "even"));
                    }
                }
                if (pb.skinTextureIntensity > 0 && !eventDone.contains(406)) {
                    eventDone.add(406);
                    saveEvents.add("savewith_beauty_texture");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "texture"));
                    }
                }
                if (pb.matteIntensity > 0 && !eventDone.contains(407)) {
                    eventDone.add(407);
                    saveEvents.add("savewith_beauty_matte");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "matte"));
                    }
                }
                if (pb.highlightIntensity > 0 && !eventDone.contains(409)) {
                    eventDone.add(409);
                    saveEvents.add("savewith_beauty_highlight");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "highlight"));
                    }
                }
                if (!eventDone.contains(411) && pb.lipsBrightenIntensity > 0) {
                    eventDone.add(411);
                    saveEvents.add("savewith_beauty_brightlips");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "brightlips"));
                    }
                }
                if (!eventDone.contains(2200) && pb.eyesBrightenIntensity > 0) {
                    eventDone.add(2200);
                    saveEvents.add("savewith_beauty_brighteye");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "brighteye"));
                    }
                }
                if (!eventDone.contains(412) && pb.blurIntensity > 0) {
                    eventDone.add(412);
                    saveEvents.add("savewith_beauty_blur");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "blur"));
                    }
                }
                if (!eventDone.contains(413) && pb.tuningIntensity > 0) {
                    eventDone.add(413);
                    saveEvents.add("savewith_beauty_tuning");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "tuning"));
                    }
                }
                if (!eventDone.contains(414) && pb.skinIntensity != 0) {
                    eventDone.add(414);
                    saveEvents.add("edit_skin_save");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "skin"));
                    }
                }
                if (!eventDone.contains(416) && pb.reflectorIntensity != 0) {
                    eventDone.add(416);
                    saveEvents.add("savewith_beauty_reflector");
                    if (pb.usedOneKey && !TextUtils.isEmpty(autoSessionId)) {
                        saveEvents.add(String.format("savewith_beauty_auto_%s_%s", autoSessionId, "reflector"));
                    }
                }
                // Conceal has no save event of its own; it only sets the flag for
                // logSaveWithConceal.
                if (pb.concealIntensity != 0) {
                    hasConcealRegion = true;
                }
                hasApplyRecord = hasApplyRecord || pb.record != null;
            }
        }
        // All collected events are reported with the same second argument.
        for (String event : saveEvents) {
            EventReporter.report(event, "2.1.0");
        }
        if (!saveEvents.isEmpty()) {
            EventReporter.report("savewith_beauty", "2.1.0");
            markPanelSaved(7);
        }
        if (hasApplyRecord) {
            EventReporter.report("beauty_myedit_apply_save", "3.5.0");
            if (scrollChangeListener) {
                EventReporter.report("beauty_myedit_guide_apply_save", "3.5.0");
            }
        }
        if (autoed) {
            EditAnalytics.logSaveWithOneKey();
        }
        if (hasConcealRegion) {
            EditAnalytics.logSaveWithConceal();
        }
    }

    @Override
    public void onPanelPaused() {
        super.onPanelPaused();
    }

    /**
     * The panel's step history is emptied before menus refresh and done events are logged.
     */
    @Override
    protected void applyEdits() {
        projectorLayoutManager.clear();
        refreshMenus();
        logDoneEvents();
    }

    /**
     * Returns null while a hint is showing. The highlight wraps the manual button: inset by 20% of
     * its height at top and bottom, and widened by the same amount on each side. Example: height
     * 100 at screen y 800, x 40, width 200 gives top 820, bottom 880, left 20, right 260. The tip
     * y is the window height minus top, plus 50 dp.
     */
    @Override
    protected IdentifyControlView showIdentifyHint() {
        if (identifyView != null && identifyView.isShowing()) {
            return null;
        }
        int[] loc = new int[2];
        activity.clManual.getLocationOnScreen(loc);
        float dp4 = activity.clManual.getHeight() * 0.2F;
        float top = loc[1] + dp4;
        float bottom = activity.clManual.getHeight() + top - 2.0F * dp4;
        float left = activity.clManual.getX() - dp4;
        float right = activity.clManual.getX() + activity.clManual.getWidth() + dp4;
        RectF manualRect = new RectF(left, top, right, bottom);
        identifyView = super.showIdentifyHint();
        if (identifyView == null) {
            return null;
        }
        identifyView.setTipText(getString(R.string.image_identify_face_fail) + "\n"
                + getString(R.string.image_identify_face_change_manual));
        float animShowY = activity.getWindow().getDecorView().getHeight() - top + ScreenUtils.dpToPx(50.0F);
        identifyView.setTipY((int) animShowY);
        HighlightView.Builder builder = new HighlightView.Builder();
        builder.setRect(manualRect);
        builder.setCornerRadius(ScreenUtils.dpToPx(6.0F));
        builder.setOval(false);
        identifyView.addHighlight(builder.build());
        return identifyView;
    }

    /**
     * Needs a ready editor and no detection in progress. Reads the current texture on the render
     * thread and detects faces in rect. Then, if their models are loaded, it builds the segment
     * masks and mole results. Results return on the main thread. The completion, or onFaceDetected
     * when the completion is null, runs only if the edit round has not changed since the call.
     */
    protected void identifyPersons(Rect rect, Runnable allComplete) {
        if (editor != null && editor.isReady() && !identifying) {
            // The round id is captured here so a result for an older round is ignored.
            int requestRoundId = getEditRoundId();
            showIdentifyLoading(getString(R.string.image_face_identifying), "facedetect_pop_cancel");
            identifying = true;
            editor.getRenderCore().readTexture(new DrawHelper.TextureCallback() {
                @Override
                protected void onTexture(int texId, int width, int height) {
                    int personIndexFace = activity.getDetectManager().detect(getImageKey(), texId, PanelType.BODY.FACE, rect);
                    activity.getDetectManager().finishDetect(getImageKey(), texId);
                    // On failure the loading is dismissed and the flags are updated on the main
                    // thread. identifyFailed makes identifyIfNeeded show the hint later.
                    if (personIndexFace == -1) {
                        Log.e(getClass().getSimpleName(), "detect error, id= " + personIndexFace);
                        ThreadUtils.runOnMain(() -> {
                            identifyFailed = true;
                            identifying = false;
                            if (!isReleased()) {
                                dismissIdentifyLoading();
                            }
                        });
                        return;
                    }
                    if (ProFeatureManager.getInstance().isLoaded(FeatureType.SEGMENT)) {
                        activity.getDetectManager().detect(getImageKey(), texId, PanelType.BODY.SEGMENT, rect);
                        ByteBuffer segmentBuffer = GLReadUtil.readPixels(texId, 0, 0, width, height);
                        // Four bytes per pixel: a 1080 by 1440 texture needs 6,220,800 bytes.
                        byte[] segmentBytes = new byte[width * height * 4];
                        segmentBuffer.get(segmentBytes);
                        float[] rectStates = PanelType.detectStates.get(getImageKey());
                        if (rectStates != null) {
                            // Cloned so scaling the landmarks leaves the shared detect state
                            // unchanged.
                            float[] faceRect = rectStates.clone();
                            FaceRectUtils.scaleLandmarks(faceRect, 1, 1);
                            FaceLandmarks landmarks = FaceLandmarks.from(faceRect);
                            SkinMask skinMask = SegmentHelper.createSkinMask(texId, width, height, landmarks);
                            editor.getBeautyFilter().setSkinMask(skinMask);
                            SegmentMask segmentMask = SegmentHelper.createSegmentMask(segmentBytes, width, height, landmarks);
                            editor.getBeautyFilter().setSegmentMask(segmentMask);
                        }
                    }
                    if (ProFeatureManager.getInstance().isLoaded(FeatureType.MOLE_DETECT)) {
                        updateMoleMap();
                    }
                    identifyFailed = false;

                    ThreadUtils.runOnMain(() -> {
                        identifying = false;
                        if (!isReleased()) {
                            dismissIdentifyLoading();
                        }
                        if (!isReleased() && requestRoundId == getEditRoundId()) {
                            if (allComplete == null) {
                                onFaceDetected(false, PanelType.faceStates.get(getImageKey()));
                            } else {
                                allComplete.run();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Mole results are looked up for the latest round image, or the original media when no step
     * has an image. They are handed to the filter in a new ConcurrentHashMap.
     */
    private void updateMoleMap() {
        RoundStep roundStep = activity.getLastRoundStep();
        String path = roundStep != null && roundStep.roundImage != null ?
                roundStep.roundImage.path : activity.editMedia.editUri;
        ConcurrentHashMap moleMap = new ConcurrentHashMap<>(activity.getDetectManager().getMoleResults(getImageKey(), path));
        editor.getBeautyFilter().setMoleResults(moleMap);
    }

    /**
     * Zeroes the pending async count and clears the step history before refreshing the menus.
     */
    @Override
    protected void onBackPressed() {
        pendingAsyncCount = 0;
        projectorLayoutManager.clear();
        refreshMenus();
        EventReporter.report("beauty_back", "2.1.0");
    }

    @Override
    protected void scrollMenusToTop() {
        menusRv.scrollToPosition(0);
    }

    /**
     * Binds the filters to the round before views and filters are released. Filter release runs on
     * the render queue after pending work. Flags, positions and the selection reset, and the
     * one-key animation view is removed.
     */
    @Override
    protected void onPanelClosed() {
        super.onPanelClosed();
        segmentTipPending = false;
        moleTipPending = false;
        commitRoundEdits();
        updateOneKeyButton();
        removeTipView();
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.INVISIBLE);
        acneGradeView.setVisibility(View.INVISIBLE);
        tvAcneTips.setVisibility(View.INVISIBLE);
        hideMaskViews();
        removeMaskViews();
        clearIntensities();
        updateMenus(true);
        setTextureEnabled(false);
        editor.queueEvent(() -> {
            editor.getBeautyFilter().release();
            editor.getSmoothFilter().release();
            editor.getEvenFilter().release();
            editor.getAcneFilter().release();
            editor.getEyesFilter().release();
            editor.getWrinkleFilter().release();
            editor.getTeethFilter().release();
            editor.getHighlightFilter().release();
            editor.getMatteFilter().release();
            editor.getTextureFilter().release();
            BitmapUtil.release();
        });

        autoEnterRequested = false;
        faceDetected = false;
        identifying = false;
        identifyFailed = false;
        autoSelectedPos = 0;
        manualSelectedPos = 0;
        selectedMenu = null;

        if (enhanceAnimView != null) {
            enhanceAnimView.clearAnimation();
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }
    }

    /**
     * Re-enables the one-key button and removes the tip view from the root.
     */
    private void removeTipView() {
        if (tipView != null) {
            beautyOneKeyLayout.setEnabled(true);
            activity.rootView.removeView(tipView);
            tipView = null;
        }
    }

    /**
     * Points all ten filters at the current edit round.
     */
    private void commitRoundEdits() {
        editor.getBeautyFilter().setRoundId(getEditRoundId());
        editor.getSmoothFilter().setRoundId(getEditRoundId());
        editor.getEvenFilter().setRoundId(getEditRoundId());
        editor.getAcneFilter().setRoundId(getEditRoundId());
        editor.getEyesFilter().setRoundId(getEditRoundId());
        editor.getWrinkleFilter().setRoundId(getEditRoundId());
        editor.getTeethFilter().setRoundId(getEditRoundId());
        editor.getHighlightFilter().setRoundId(getEditRoundId());
        editor.getMatteFilter().setRoundId(getEditRoundId());
        editor.getTextureFilter().setRoundId(getEditRoundId());
    }

    /**
     * Replaces the round data with an empty RoundBeautyInfo and sets the mask textures to -1 and
     * the texture bitmap to null. It then loads the empty lists into the views and re-uploads
     * every mask.
     */
    private void resetRoundState() {
        EditRound<RoundBeautyInfo> round = getEditRound(true);
        round.editInfo = new RoundBeautyInfo(getEditRoundId());
        editor.getSmoothFilter().setMaskTexture(-1);
        editor.getEvenFilter().setMaskTexture(-1);
        editor.getAcneFilter().updateMask();
        editor.getEyesFilter().setMaskTexture(-1);
        editor.getWrinkleFilter().setMaskTexture(-1);
        editor.getTeethFilter().setMaskTexture(-1);
        editor.getHighlightFilter().setMaskTexture(-1);
        editor.getMatteFilter().setMaskTexture(-1);
        editor.getTextureFilter().setMaskBitmap(null);
        loadMaskBeans(round.editInfo);
        saveMaskBitmaps(false);
    }

    /**
     * Order matters: filters are bound and views created before they are reset, and the initial
     * step gives undo a baseline. The pending flags arm only after the refreshes. Auto mode starts
     * detection at once, and an auto enter is recorded against the round.
     */
    @Override
    protected void onPanelOpened() {
        super.onPanelOpened();
        commitRoundEdits();
        setTextureEnabled(true);
        pendingAsyncCount = 0;
        createMaskViews();
        releaseMaskViews();
        pushStep();
        onResetHook();
        updateUndoRedo();
        refreshMenuEditFlags();
        refreshMenus();
        refreshAll(true);
        updateMoleMenu();
        releaseBitmaps();
        pendingEnter = true;
        pendingDetect = true;
        pendingApply = true;
        if (panelMode == 1) {
            identifyPersons(null, null);
        }
        EditAnalytics.logBeautyEnter();
        EventReporter.report("beauty_enter", "2.1.0");
        if (autoEnterRequested) {
            autoEnterRecords.put(getEditRoundId(), Boolean.TRUE);
            EventReporter.report("beauty_auto_enter", "3.6.0");
        }
    }

    /**
     * Initialises BitmapUtil on the render thread with the transform helper; onPanelClosed
     * releases it on the same queue.
     */
    private void releaseBitmaps() {
        editor.getRenderCore().post(() -> BitmapUtil.init(activity.getTransformHelper()));
    }

    /**
     * Sets the mode without touching the UI; enterAutoMode and enterManualMode do the switching.
     */
    public void setPanelMode(int panelMode) {
        this.panelMode = panelMode;
    }

    public void switchToManualMode() {
        enterManualMode(false);
    }

    /**
     * Switches the adapter to the manual list and hides the auto-only controls. When
     * shouldSaveOnSwitch holds, the current round is saved behind a loading dialog, and a fresh,
     * empty round with a new step history replaces it.
     */
    public void enterManualMode(boolean forceRefresh) {
        if (panelMode == 2 && !forceRefresh) {
            return;
        }
        panelMode = 2;

        activity.setAutoMode(false);
        menuAdapter.setData(manualMenus);
        menuAdapter.selectManualPosition(manualSelectedPos);
        multiFaceView.setVisibility(View.INVISIBLE);
        if (beautyOneKeyLayout != null) {
            beautyOneKeyLayout.setVisibility(View.INVISIBLE);
        }
        dismissIdentifyView();
        hidePersonSelect();
        if (shouldSaveOnSwitch()) {
            runWithLoading(() -> {
                createNewRound();
                commitRoundEdits();
                resetRoundState();
                projectorLayoutManager.clear();
                pushStep();
                refreshAll(false);
                updateOneKeyButton();
                refreshMenus();
                refreshMenuEditFlags();
                clearRecordIfChanged();
                requestRender();
                ToastUtils.show(activity.getString(R.string.text_manual_panel_auto_saved));
            });
        }
    }

    /**
     * Maps the selected manual id to its view. Auto ids, no selection or no views give null.
     */
    private BaseControlView getActiveMaskView() {
        if (smoothMaskView != null && selectedMenu != null) {
            if (selectedMenu.id == 4001) {
                return smoothMaskView;
            } else if (selectedMenu.id == 4006) {
                return evenMaskView;
            } else if (selectedMenu.id == 4004) {
                return acneView;
            } else if (selectedMenu.id == 4007) {
                return eyesMaskView;
            } else if (selectedMenu.id == 4005) {
                return wrinkleMaskView;
            } else if (selectedMenu.id == 4008) {
                return teethMaskView;
            } else if (selectedMenu.id == 4002) {
                return highlightMaskView;
            } else if (selectedMenu.id == 4003) {
                return matteMaskView;
            } else if (selectedMenu.id == 4010) {
                return textureMaskView;
            }
        }
        return null;
    }

    public void switchToAutoMode() {
        enterAutoMode(false);
    }

    /**
     * Switches to the auto list and reselects its last position. It shows the one-key button, and
     * the face selector when there are several faces. Detection starts if no face is known and
     * none is running. The same save-and-new-round step as manual mode may follow.
     */
    public void enterAutoMode(boolean forceRefresh) {
        if (panelMode == 1 && !forceRefresh) {
            return;
        }
        panelMode = 1;

        activity.setAutoMode(true);
        menuAdapter.setData(autoMenus);
        menuAdapter.changeSelectPosition(autoSelectedPos);
        menuAdapter.callSelectPosition(autoSelectedPos);
        if (beautyOneKeyLayout != null) {
            beautyOneKeyLayout.setVisibility(View.VISIBLE);
        }
        float[] faceData = PanelType.faceStates.get(getImageKey());
        boolean hasMultiFace = faceData != null && faceData[0] > 1.0F;
        if (hasMultiFace) {
            showPersonSelectView(buildFaceRects(faceData), EditStatus.selectedFace);
        }
        if (!faceDetected && !identifying) {
            identifyPersons(null, null);
        }
        if (shouldSaveOnSwitch()) {
            runWithLoading(() -> {
                createNewRound();
                commitRoundEdits();
                resetRoundState();
                projectorLayoutManager.clear();
                pushStep();
                refreshAll(false);
                updateOneKeyButton();
                refreshMenus();
                refreshMenuEditFlags();
                clearRecordIfChanged();
                ToastUtils.show(activity.getString(R.string.text_manual_panel_manual_saved));
            });
        }
    }

    @Override
    public int getPanelType() {
        return 2;
    }

    /**
     * Auto menus return null; no selection gives BEAUTIFY_FACE.
     */
    @Override
    public PanelStyle getDrawStyle() {
        if (selectedMenu == null) {
            return PanelStyle.BEAUTIFY_FACE;
        }
        if (selectedMenu.id == 4001) {
            return PanelStyle.SMOOTH;
        } else if (selectedMenu.id == 4006) {
            return PanelStyle.EVEN;
        } else if (selectedMenu.id == 4010) {
            return PanelStyle.TEXTURE;
        } else if (selectedMenu.id == 4004) {
            return PanelStyle.ACNE;
        } else if (selectedMenu.id == 4005) {
            return PanelStyle.WRINKLE;
        } else if (selectedMenu.id == 4008) {
            return PanelStyle.TEETH;
        } else if (selectedMenu.id == 4007) {
            return PanelStyle.BRIGHTEN;
        } else if (selectedMenu.id == 4003) {
            return PanelStyle.MATTE;
        } else if (selectedMenu.id == 4002) {
            return PanelStyle.HIGHLIGHT;
        } else {
            return null;
        }
    }

}
