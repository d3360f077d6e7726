/*
 * Runs the body-reshaping edit panel. It offers a horizontal menu of auto and manual body tools,
 * two intensity sliders, and overlay controls created on demand over the image. Every edit lives
 * in the RoundBodyAllInfo of the current EditRound, and each part info is also registered in
 * RoundPool under the same round id. Slider moves and control gestures write intensities or
 * normalized geometry into those infos and request a render; on release, pushFuncStep puts a copy
 * of the round on stepStack for undo and redo. Auto infos are keyed by the shared
 * EditStatus.selectedBody, while manual infos are the last entry of each part list.
 */
package app.image.edit.panel;

import com.prilaren.gp_delivery.assets.AssetsType;
import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.ButtPos;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.model.image.RoundArmsInfo;
import com.weltetec.xt.model.image.RoundBellyInfo;
import com.weltetec.xt.model.image.RoundBodyAllInfo;
import com.weltetec.xt.model.image.RoundBoobInfo;
import com.weltetec.xt.model.image.RoundButtInfo;
import com.weltetec.xt.model.image.RoundLegsInfo;
import com.weltetec.xt.model.image.RoundNeckInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSlimInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStraightInfo;
import com.weltetec.xt.model.image.RoundStretchInfo;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.model.video.StretchEditInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.BreastControlView;
import com.weltetec.xt.view.manual.Butt2ControlView;
import com.weltetec.xt.view.manual.CircleControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimControlView;
import com.weltetec.xt.view.manual.SlimLegsControlView;
import com.weltetec.xt.view.manual.StraightControlPos;
import com.weltetec.xt.view.manual.StraightControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.weltetec.xt.view.manual.TallerControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.billing.EventReporter;
import app.billing.VipManager;
import app.menu.config.MenuConfig;
import app.edit.panel.RoundEditBase;
import app.filter2.MeshWarper;
import app.prefs.PrettyUpStore;
import app.prefs.UserDataStore;
import app.ui.adapter.MenuAdapter6;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.AdjustSeekBarPanelBinding;
import app.util.Assertions;
import app.util.GeometryUtil;
import app.util.RecyclerScrollUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 美体
 */
@SuppressLint("NonConstantResourceId")
public class BodyBeautyPanel extends RoundEditBase<RoundBodyAllInfo> {

    /**
     * The two values of mode. resetMenuState sets mode to 0, which is neither value, so the next
     * call to switchToAuto or switchToManual always runs its body instead of returning early.
     */
    public static final int AUTO = 1;
    public static final int MANUAL = 2;

    /**
     * Preference key read and written by showSlimTipOnce. Once it has been stored as true, the
     * auto slim tip is not shown again on any later selection.
     */
    private static final String KEY_BEAUTY_BODY_SILM_TIP = "EDIT.Beauty_Body2";

    public LinearLayoutManager layoutManager;
    public MenuBean selectedMenu;
    public SlimControlView slimControl;
    public CircleControlView circleControl;
    public BreastControlView breastControl;
    public TallerControlView tallerControl;
    public SlimLegsControlView slimLegsControl;
    public StraightControlView straightControl;
    public Butt2ControlView buttControl;
    /**
     * Set by detectBody from the first element of the detection array for the current round. While
     * it is false, showing the panel in auto mode or switching to auto calls detectDefault, and
     * picking the manual straight menu is refused until detection runs.
     */
    public boolean detected;
    /**
     * reselect and selectIndex remember a manual straight selection that menuListener refused
     * while detection was pending. restoreReselect later re-applies it through
     * menuAdapter.getItem(selectIndex), so the index refers to the adapter's current list.
     */
    public boolean reselect;
    public int selectIndex;
    public MeshWarper matrixHelper;
    /**
     * True only when hasProEdits finds a pro menu in use and VipManager reports no VIP. It is sent
     * to the activity in updateProFlag and returned unchanged by isPreviewing.
     */
    public boolean proEdit;
    // 自动 、手动模式
    public int mode;
    public IdentifyControlView identifyView;
    /**
     * Captured from the zoom controller the first time computeStretchIntensity runs and never
     * reset here. The aspect ratio used for stretch clamping therefore stays at that first view
     * size.
     */
    public Size cachedSize;
    public AdjustSeekBarPanelBinding panelViews;
    public AdjustBubbleSeekBar seekBar;
    public AdjustBubbleSeekBar secondSeekBar;
    public SmartRecyclerView menuRecycler;
    public ImageView modeToggle;
    public List<MenuBean> autoMenus;
    public List<MenuBean> manualMenus;
    public MenuAdapter6 menuAdapter;
    // 使用第二个滑杆的菜单
    public final List<Integer> extraIdList = Arrays.asList(MenuConst.MENU_LEGS_AUTO_STRAIGHT, MenuConst.MENU_NECK_AUTO, MenuConst.MENU_LEGS_MANUAL_STRAIGHT);
    /**
     * Last selected menu position for each mode, keyed by AUTO or MANUAL. onBeforeSelect writes it
     * even when the selection is refused, refreshMenuData reads it back after a mode switch
     * (defaulting to 0), and resetMenuState clears it.
     */
    public final Map<Integer, Integer> selectPositions = new HashMap<>();

    /**
     * Shared by both sliders. Only user drags are applied. Progress is turned into an intensity by
     * dividing by the bar's max; for example, progress 30 on a max of 100 gives 0.3, and
     * onIntensityChanged passes that to both the auto and manual appliers.
     */
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                float intensity = progress * 1.0f / bar.getMax();
                onIntensityChanged(intensity);
            }
        }

        // On touch-down, the info for the selected menu is created first so later writes have a
        // target. The waist rect is then saved, and the manual chest intensity is zeroed without
        // re-baking the original mesh vertices.
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
            ensureEditInfo();
            saveSlimControlRect();
            resetBoobIntensity(false);
        }

        // A history step is pushed only when the finger lifts, so one drag gives one undo entry
        // rather than one per progress tick. The edited dots are recomputed at the same moment.
        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
            pushFuncStep();
            refreshEditedHints();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Called before the adapter commits a selection; returning false keeps the previous selection.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean item, boolean click) {
            // Clicks scroll with smartShow. Programmatic selections jump with smartShowQuickly,
            // unless a smooth scroll is already running, which is left to finish.
            selectPositions.put(mode, position);
            if (click) {
                showSlimTipOnce(item);
                menuRecycler.smartShow(position);
            } else if (!menuRecycler.isSmoothScrolling()) {
                menuRecycler.smartShowQuickly(position);
            }
            // Manual straight needs detection data. Without it, the choice is parked in
            // reselect/selectIndex and detection starts, after downloading the segment assets when
            // the body pack is not ready. The selection is refused here and restoreReselect
            // applies it later.
            if (!detected && item.id == MenuConst.MENU_LEGS_MANUAL_STRAIGHT) {
                reselect = true;
                selectIndex = position;
                GPDeliveryManager manager = GPDeliveryManager.INS;
                boolean isBodyReady = manager.isBodyReady();
                EventReporter.handleDeliveryPack(manager.getBodyPackName(), isBodyReady);
                if (isBodyReady) {
                    detectDefault();
                } else {
                    activity.downloadAssets(AssetsType.SEGMENT, () -> detectDefault(), null);
                }
                return false;
            }
            // selectedMenu must be set before refreshSeekBar and showControlView, because both
            // read it to choose the bar, the stored intensity and the overlay to create.
            reselect = false;
            selectedMenu = item;
            refreshSeekBar();
            showControlView();
            int id = item.id;
            // The four auto slim menus share one AutoSlim with one intensity slot each.
            // setAutoMode switches the active slot using slimIndex; for example, MENU_AUTO_SLIM
            // selects slot 1. A render is requested even when no AutoSlim exists yet.
            if (id == MenuConst.MENU_AUTO_SLIM || id == MenuConst.MENU_AUTO_SLIM1 || id == MenuConst.MENU_AUTO_SLIM2 || id == MenuConst.MENU_AUTO_SLIM3) {
                RoundSlimInfo.AutoSlim autoSlim = getAutoSlim(false);
                if (autoSlim != null) {
                    autoSlim.setAutoMode(slimIndex(selectedMenu.id));
                }
                requestRender();
            }
            return true;
        }
    };

    /**
     * Gesture callbacks for the manual waist control. Both control start and pointer up commit
     * through settleChanges. The first pointer down creates a ManualSlim seeded from the control
     * position and binds the control to it with syncSlimControl.
     */
    public final SurfaceControlView.SurfaceControlListener slimListener = new SurfaceControlView.SurfaceControlListener() {
        @Override
        public void onControlStart() {
            settleChanges();
        }

        @Override
        public void onScaleFinished() {
            activity.setAdjusting(false);
        }

        @Override
        public void onPointerUp() {
            settleChanges();
        }

        @Override
        public void onPointerDown() {
            activity.setAdjusting(true);
            if (getManualSlim(false) == null) {
                addManualSlim();
                syncSlimControl();
            }
        }

        // Geometry is saved before rendering and before pushFuncStep, so the history snapshot
        // holds the rect and control position that were just written. Reversing these steps would
        // record the previous geometry in the undo entry.
        public final void settleChanges() {
            saveSlimControlRect();
            saveSlimControlPos();
            requestRender();
            pushFuncStep();
            refreshEditedHints();
        }

        @Override
        public void onDragChanged() {
        }

        @Override
        public void onTransformChanged() {
        }
    };

    /**
     * Drag callbacks for the manual belly control, which write the control's circle into the last
     * ManualBellyInfo.
     */
    public final BreastControlView.BreastControlListener breastListener = new BreastControlView.BreastControlListener() {
        @Override
        public void onDragStart() {
            activity.setAdjusting(true);
            // getManualBelly(true) returns the last entry and creates one when the list is empty.
            // If that entry is already adjusted, a new ManualBellyInfo is appended, so this drag
            // edits a fresh region and the earlier one stays. The following getManualBelly call
            // then returns the new entry.
            if (getManualBelly(true).adjusted()) {
                getCurrentRound(true).editInfo.roundBellyInfo.manualBellyInfos.add(new RoundBellyInfo.ManualBellyInfo());
                syncBellyPos(getManualBelly(true));
                refreshSeekBar();
            }
        }

        @Override
        public void onChanged() {
            // Position updates during a drag go through TapGuard.allowTick(41L); a tick it rejects
            // returns without syncing the belly position.
            if (!TapGuard.allowTick(41L)) {
                return;
            }
            RoundBellyInfo.ManualBellyInfo manualInfo = getManualBelly(true);
            syncBellyPos(manualInfo);
        }

        @Override
        public void onDragEnd() {
            activity.setAdjusting(false);
        }

        @Override
        public void onInit() {
        }
    };

    /**
     * Callbacks for the two horizontal lines of the manual stretch control. A ManualStretch is
     * created on the first line drag, and syncTallerControl then positions the lines from it.
     */
    public final TallerControlView.TallerControlListener tallerListener = new TallerControlView.TallerControlListener() {
        @Override
        public void onLineDragBegin() {
            activity.setAdjusting(true);
            if (getManualStretch(false) == null) {
                addManualStretch();
                syncTallerControl();
            }
        }

        // When a line drag ends, the line positions are converted into distanceTop and
        // distanceBottom before the step is pushed, so the history snapshot carries the new band.
        @Override
        public void onLineDragEnd() {
            activity.setAdjusting(false);
            fillStretchDistances(getManualStretch(false));
            pushFuncStep();
            refreshEditedHints();
        }

        @Override
        public void onLineDragStart() {
        }

        @Override
        public void onLinesChanged() {
        }

        @Override
        public void onLinesReset() {
        }
    };

    /**
     * Same commit pattern as slimListener, used for the manual legs control. Here the first
     * pointer down only creates the ManualSlim from the legs control position; the control is not
     * rebound.
     */
    public final SurfaceControlView.SurfaceControlListener legsListener = new SurfaceControlView.SurfaceControlListener() {
        @Override
        public void onControlStart() {
            settleChanges();
        }

        @Override
        public void onScaleFinished() {
            activity.setAdjusting(false);
        }

        @Override
        public void onPointerUp() {
            settleChanges();
        }

        @Override
        public void onPointerDown() {
            activity.setAdjusting(true);
            if (getManualLegs(false) == null) {
                addManualLegs();
            }
        }

        // Rect first, then control position, then render and history, in the same order and for
        // the same snapshot reason as the waist listener.
        public final void settleChanges() {
            saveLegsControlRect();
            saveLegsControlPos();
            requestRender();
            pushFuncStep();
            refreshEditedHints();
        }

        @Override
        public void onDragChanged() {
        }

        @Override
        public void onTransformChanged() {
        }
    };

    /**
     * Callbacks for the manual straight control. The first pointer down creates a ManualStraight
     * seeded from straightControl's current position.
     */
    public final SurfaceControlView.SurfaceControlListener straightListener = new SurfaceControlView.SurfaceControlListener() {
        @Override
        public void onControlStart() {
            settleChanges();
        }

        @Override
        public void onScaleFinished() {
            activity.setAdjusting(false);
        }

        @Override
        public void onPointerUp() {
            settleChanges();
        }

        @Override
        public void onPointerDown() {
            activity.setAdjusting(true);
            if (getManualStraight(false) == null) {
                addManualStraight();
                syncSlimControl();
            }
        }

        // Skipped while the panel is hidden. Otherwise the overlay writes its render positions
        // into the ManualStraight before the control position is saved and a step is pushed.
        // layoutStraightOverlay creates the entry when it is missing.
        public final void settleChanges() {
            if (isViewVisible()) {
                layoutStraightOverlay();
                saveStraightControlPos();
                requestRender();
                pushFuncStep();
                refreshEditedHints();
            }
        }

        @Override
        public void onDragChanged() {
        }

        @Override
        public void onTransformChanged() {
        }
    };

    /**
     * Registers the panel with the base class for body detection data through
     * DetectData.InfoType.BODY.
     */
    public BodyBeautyPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.BODY);
    }

    /**
     * Asks each of the five body filters to schedule its release; scheduleCleanup queues this onto
     * the editor's GL thread.
     */
    private void releaseFilters() {
        imageEditor.getBodyReshapeFilter().scheduleRelease();
        imageEditor.getArmSlimFilter().scheduleRelease();
        imageEditor.getBodyShapeFilter().scheduleRelease();
        imageEditor.getButtFilter().scheduleRelease();
        imageEditor.getBellyFilter().scheduleRelease();
    }

    /**
     * Binds the seek-bar layout, takes the bi-directional and one-directional bars and the menu
     * list, and borrows the activity's body view as the mode toggle. It then loads menu lists,
     * builds the adapter and attaches the slider listener. The adapter receives data only later,
     * in refreshMenuData.
     */
    @Override
    public void onViewCreated() {
        super.onViewCreated();
        panelViews = AdjustSeekBarPanelBinding.bind(contentView);
        seekBar = panelViews.biDirectionalSeekBar;
        secondSeekBar = panelViews.oneDirectionalSeekBar;
        menuRecycler = panelViews.bodyList;
        modeToggle = activity.bodyView;

        initMenuList();
        initMenus();
        initSeekBars();
    }

    /**
     * Returns the last manual waist entry of the current round. With autoCreate false, nothing is
     * created and the result may be null. With true, a round and an entry are created when
     * missing; that path reads slimControl's position in addManualSlim, so the control must exist.
     */
    public final RoundSlimInfo.ManualSlim getManualSlim(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null) {
            return null;
        }
        RoundSlimInfo.ManualSlim manualSlim = round.editInfo.roundSlimInfo.findLastManualInfo();
        if (manualSlim == null && autoCreate) {
            manualSlim = addManualSlim();
        }
        return manualSlim;
    }

    // 由line的位置转化为matrix中的距离
    public final void fillStretchDistances(RoundStretchInfo.ManualStretch manualStretch) {
        if (manualStretch == null) {
            return;
        }
        // Line positions are container pixels, so the padding around the centred view is removed
        // before dividing by the view height. Example: container 1200 and view 1000 give a padding
        // of 100; lineTop 300 gives distanceTop 0.2, and lineBottom 900 gives distanceBottom 1 -
        // 0.8 = 0.2.
        int viewHeight = activity.zoomController.viewHeight;
        float centerYPadding = (getContainer().getHeight() - viewHeight) * 0.5f;
        float lineTop = tallerControl.getLineTop();
        float lineBottom = tallerControl.getLineBottom();

        manualStretch.distanceTop = (lineTop - centerYPadding) / viewHeight;
        manualStretch.distanceBottom = 1 - ((lineBottom - centerYPadding) / viewHeight);
    }

    /**
     * Same lookup-or-create rule as getManualSlim, for the legs list. Creating reads
     * slimLegsControl's position, and once a round exists its editInfo is used without a null
     * check.
     */
    public final RoundLegsInfo.ManualSlim getManualLegs(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundLegsInfo.ManualSlim manualSlim = round.editInfo.roundLegsInfo.findLastManualInfo();
        if (manualSlim == null && autoCreate) {
            manualSlim = addManualLegs();
        }
        return manualSlim;
    }

    /**
     * Reverses fillStretchDistances after stretching. The middle band grows by scaleFactor while
     * the outer bands keep their size, so the outer fractions are renormalized by total before
     * being turned back into pixels for the taller lines.
     */
    public final void applyStretchPos() {
        RoundStretchInfo.ManualStretch manualStretch = getManualStretch(false);
        if (manualStretch == null) {
            return;
        }
        // Example: distances 0.2 and 0.2 with intensity 1 give scale 1.5. total = 1 / (0.4 + 0.6 *
        // 1.5) ≈ 0.769. With view height 1000 and padding 100, topY ≈ 0.2 * 0.769 * 1000 + 100 ≈
        // 254 and bottomY ≈ (1 - 0.154) * 1000 + 100 ≈ 946.
        float scale = scaleFactor(manualStretch.intensity);
        float finalTopPercent = manualStretch.distanceTop;
        float finalBottomPercent = manualStretch.distanceBottom;
        float total = 1.0f / (finalTopPercent + finalBottomPercent + (1 - finalTopPercent - finalBottomPercent) * scale);
        int viewHeight = activity.zoomController.viewHeight;
        float centerYPadding = (getContainer().getHeight() - viewHeight) * 0.5f;

        float topY = finalTopPercent * total * viewHeight + centerYPadding;
        float bottomY = (1 - finalBottomPercent * total) * viewHeight + centerYPadding;
        tallerControl.setPos(new StretchEditInfo.TallerPos(topY, bottomY));
    }

    /**
     * Lookup-or-create for the straight list. Creating reads straightControl's current position,
     * so that control must exist when autoCreate is true and no entry is stored yet.
     */
    public final RoundStraightInfo.ManualStraight getManualStraight(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundStraightInfo.ManualStraight straight = round.editInfo.roundStraightInfo.findLastManualInfo();
        if (straight == null && autoCreate) {
            straight = addManualStraight();
        }
        return straight;
    }

    /**
     * Routes a slider value to the manual info of the given menu. Auto ids match no branch and
     * change nothing. Every branch uses autoCreate false, so when no manual entry exists the value
     * is not stored; ensureEditInfo at slider touch-down normally creates it first.
     */
    public final void applyManualIntensity(int menuId, float intensity) {
        if (menuId == MenuConst.MENU_BELLY_MANUAL) {
            RoundBellyInfo.ManualBellyInfo manualBellyInfo = getManualBelly(false);
            if (manualBellyInfo != null) {
                manualBellyInfo.intensity = intensity;
                syncBellyPos(manualBellyInfo);
            }
        } else if (menuId == MenuConst.MENU_CHEST_MANUAL) {
            if (circleControl == null) {
                return;
            }
            // The mesh is rebuilt from the original vertices before each drag, so the slider sets
            // an absolute strength instead of adding up. Strength is 2 * intensity + 1, and the
            // radius is normalized by image width and then squared. Example: intensity 0.5 gives
            // strength 2, and a 150 px radius on a 1000 px image passes 0.0225.
            PointF identityCenterP = circleControl.getIdentityCenterP();
            RoundBoobInfo.ManualBoob boob = getManualBoob(false);
            if (boob == null) {
                return;
            }
            float radius = circleControl.getRadius() * 1.0f / imageEditor.getImageSize().getWidth();
            matrixHelper.setGridPoints(MeshWarper.copyGrid(boob.getOriginalVertices()));
            matrixHelper.applyDrag(identityCenterP, 2.0f * intensity + 1.0f, radius * radius);
            boob.setVertices(MeshWarper.copyGrid(matrixHelper.getGridPoints()));
            boob.intensity = intensity;
            PointF centerP = circleControl.getCenterP();
            boob.centerPos = new PointF(centerP.x, centerP.y);
        } else if (menuId == MenuConst.MENU_LEGS_MANUAL_STRETCH) {
            // The stored value is first limited by computeStretchIntensity. applyStretchMatrix
            // then rescales the view matrix and moves the taller lines to the stretched band.
            RoundStretchInfo.ManualStretch manualStretch = getManualStretch(false);
            if (manualStretch != null) {
                manualStretch.intensity = computeStretchIntensity(manualStretch, intensity);
                applyStretchMatrix();
            }
        } else if (menuId == MenuConst.MENU_LEGS_MANUAL_SLIM) {
            // The legs intensity is stored and the current control rect saved alongside it, so the
            // rect matches the strength being shown.
            RoundLegsInfo.ManualSlim manualSlim = getManualLegs(false);
            if (manualSlim != null) {
                manualSlim.intensity = intensity;
                saveLegsControlRect();
            }
        } else if (menuId == MenuConst.MENU_LEGS_MANUAL_STRAIGHT) {
            RoundStraightInfo.ManualStraight straightInfo = getManualStraight(false);
            if (straightInfo != null) {
                straightInfo.manualIntensity = intensity;
                layoutStraightOverlay();
            }
        } else if (menuId == MenuConst.MENU_MANUAL_SLIM) {
            RoundSlimInfo.ManualSlim manualSlim = getManualSlim(false);
            if (manualSlim != null) {
                manualSlim.intensity = intensity;
            }
        } else if (menuId == MenuConst.MENU_BUTT_LIFT_MANUAL || menuId == MenuConst.MENU_BUTT_PLUMP_MANUAL) {
            // Lift and plump set the left and right strengths to the same value. The control
            // geometry is copied in, and the butt filter receives the whole round's butt info;
            // this expects a current round to exist.
            RoundButtInfo.ManualEffect effect = getManualButt(false);
            if (effect != null) {
                effect.leftIntensity = intensity;
                effect.rightIntensity = intensity;
                syncButtPos(effect);
                imageEditor.getButtFilter().setInfo(getCurrentRound(false).editInfo.roundButtInfo);
            }
        }
    }

    public final RoundStretchInfo.ManualStretch getManualStretch(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundStretchInfo.ManualStretch manualStretch = round.editInfo.roundStretchInfo.findLastManualInfo();
        if (manualStretch == null && autoCreate) {
            manualStretch = addManualStretch();
        }
        return manualStretch;
    }

    /**
     * Reselects the menu recorded in the round's currentStepMenuId. When that menu belongs to the
     * other list, it switches mode and toggles navigation visibility first. With no round or info,
     * the selection is cleared. An id found in neither list leaves position at -1 and selectedMenu
     * unchanged.
     */
    public final void initSelect() {
        int position = -1;
        EditRound<RoundBodyAllInfo> round = getCurrentRound(false);
        if (round == null || round.editInfo == null) {
            menuAdapter.changeSelectPosition(-1);
            selectedMenu = null;
            return;
        }

        int menuId = round.editInfo.currentStepMenuId;
        boolean isManual = false;
        for (MenuBean menuBean : manualMenus) {
            if (menuBean.id == menuId) {
                isManual = true;
                break;
            }
        }
        // The mode switch runs before menuData is chosen, because switchToAuto and switchToManual
        // reload the adapter. The position computed below then indexes the list the adapter is
        // showing.
        if (isManual && mode == AUTO) {
            switchToManual();
            activity.setNavigationVisible(false);
        } else if (!isManual && mode == MANUAL) {
            switchToAuto();
            activity.setNavigationVisible(true);
        }
        List<MenuBean> menuData = isManual ? manualMenus : autoMenus;
        for (int i = 0; i < menuData.size(); i++) {
            MenuBean menuBean = menuData.get(i);
            if (menuBean.id == menuId) {
                selectedMenu = menuBean;
                position = i;
                break;
            }
        }

        menuAdapter.changeSelectPosition(position);
        RecyclerScrollUtils.scrollToPositionSimple(menuRecycler, position, true);
        updateControlVisibility();
    }

    /**
     * Turns a requested intensity into one whose stretched height stays within limits. Unclamped,
     * it returns the input unchanged: deltaH = (scale - 1) * newH, so ((deltaH + newH) / newH - 1)
     * / 0.5 = (scale - 1) / 0.5 = intensity.
     */
    public final float computeStretchIntensity(RoundStretchInfo.ManualStretch manualStretch, float intensity) {
        float scale = scaleFactor(intensity);
        float hT = 1 - manualStretch.distanceTop - manualStretch.distanceBottom;

        float[] matrixValues = activity.getMatrixVertices(manualStretch.matrix.id);
        float w = matrixValues[2] - matrixValues[0];
        float h = matrixValues[5] - matrixValues[1];
        float newH = hT * h;
        float deltaH = scale * newH - newH;

        if (cachedSize == null) {
            cachedSize = new Size(activity.zoomController.viewWidth, activity.zoomController.viewHeight);
        }
        // The clamp keeps the total height h + delta between w / (3 * ratio) and w / (ratio / 3),
        // that is, from a third to three times the height that fits the view's aspect. Example: w
        // 800, h 1000, square view gives limits -733 and 1400; hT 0.6 with intensity 1 gives
        // deltaH 300, inside the range, so 1.0 is returned.
        float ratio = (float) cachedSize.getWidth() / cachedSize.getHeight();
        float limitMinDelta = w / (ratio * 3.0f) - h;
        float limitMaxDelta = w / (0.33333334f * ratio) - h;

        float finalDelta = MathUtils.clamp(deltaH, limitMinDelta, limitMaxDelta);
        return ((finalDelta + newH) / newH - 1) / 0.5f;
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void updateProFlag() {
        proEdit = hasProEdits() && !VipManager.getInstance().isVip();
        activity.updateProState(56, proEdit);
        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public final void resetBoob() {
        resetBoobIntensity(true);
    }

    /**
     * Acts only while manual chest is selected. reset true bakes the current warped vertices as
     * the new original, so the next drag warps from the present shape. Both paths store intensity
     * 0 and move the primary slider back to 0, even when no chest entry exists.
     */
    public final void resetBoobIntensity(boolean reset) {
        if (selectedMenu != null && selectedMenu.id == MenuConst.MENU_CHEST_MANUAL) {
            RoundBoobInfo.ManualBoob boobInfo = getManualBoob(false);
            if (boobInfo != null) {
                boobInfo.haveUse = boobInfo.isSelfUse();
                if (reset) {
                    boobInfo.setOriginalVertices(MeshWarper.copyGrid(boobInfo.vertices));
                }
                boobInfo.intensity = 0;
            }
            if (boobInfo == null) {
                seekBar.setProgress(0);
            } else {
                seekBar.setProgress((int) (boobInfo.intensity * seekBar.getMax()));
            }
        }
    }

    /**
     * Collects the editInfo of every body round in RoundPool and skips null rounds or infos. The
     * save analytics and the pro check both iterate this list.
     */
    public final List<RoundBodyAllInfo> getAllBodyRounds() {
        List<RoundBodyAllInfo> result = new ArrayList<>();
        for (EditRound<RoundBodyAllInfo> round : RoundPool.getInstance().getBodyAllRoundList()) {
            if (round != null && round.editInfo != null) {
                result.add(round.editInfo);
            }
        }
        return result;
    }

    /**
     * Hides both bars. With a menu selected, it shows the bar chosen by usesPrimarySeekBar and
     * loads the stored intensity without treating it as user input. Missing infos leave progress
     * at 0. Example: intensity 0.4 on a max of 100 sets progress 40; the int cast truncates toward
     * zero.
     */
    public final void refreshSeekBar() {
        seekBar.setVisibility(View.INVISIBLE);
        secondSeekBar.setVisibility(View.INVISIBLE);
        if (selectedMenu == null) {
            return;
        }
        setSeekBarVisibility(View.VISIBLE);
        float progressValue = 0;
        switch (selectedMenu.id) {
            case MenuConst.MENU_BELLY_AUTO: {
                RoundBellyInfo.AutoBellyInfo autoBellyInfo = getAutoBelly(false);
                if (autoBellyInfo != null) {
                    progressValue = autoBellyInfo.intensity;
                }
                break;
            }
            case MenuConst.MENU_BELLY_MANUAL: {
                RoundBellyInfo.ManualBellyInfo manualBellyInfo = getManualBelly(false);
                if (manualBellyInfo != null) {
                    progressValue = manualBellyInfo.intensity;
                }
                break;
            }
            case MenuConst.MENU_CHEST_AUTO: {
                RoundBoobInfo.AutoBoob autoBoob = getAutoBoob(false);
                if (autoBoob != null) {
                    progressValue = autoBoob.intensity;
                }
                break;
            }
            case MenuConst.MENU_CHEST_MANUAL: {
                RoundBoobInfo.ManualBoob manualBoob = getManualBoob(false);
                if (manualBoob != null) {
                    progressValue = manualBoob.intensity;
                }
                break;
            }
            case MenuConst.MENU_BUTT_LIFT: {
                RoundButtInfo.Effect effect = getAutoLift(false);
                if (effect != null) {
                    progressValue = effect.leftIntensity;
                }
                break;
            }
            case MenuConst.MENU_BUTT_PLUMP: {
                RoundButtInfo.Effect effect = getAutoPlump(false);
                if (effect != null) {
                    progressValue = effect.leftIntensity;
                }
                break;
            }
            case MenuConst.MENU_BUTT_LIFT_MANUAL:
            case MenuConst.MENU_BUTT_PLUMP_MANUAL: {
                RoundButtInfo.Effect effect = getManualButt(false);
                if (effect != null) {
                    progressValue = effect.leftIntensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_AUTO_STRETCH: {
                RoundStretchInfo.AutoStretch autoStretch = getAutoStretch(false);
                if (autoStretch != null) {
                    progressValue = autoStretch.intensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_MANUAL_STRETCH: {
                RoundStretchInfo.ManualStretch manualStretch = getManualStretch(false);
                if (manualStretch != null) {
                    progressValue = manualStretch.intensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_AUTO_SLIM: {
                RoundLegsInfo.AutoSlim autoLegs = getAutoLegs(false);
                if (autoLegs != null) {
                    progressValue = autoLegs.autoIntensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_MANUAL_SLIM: {
                RoundLegsInfo.ManualSlim manualLegs = getManualLegs(false);
                if (manualLegs != null) {
                    progressValue = manualLegs.intensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_AUTO_STRAIGHT: {
                RoundStraightInfo.AutoStraight autoStraight = getAutoStraight(false);
                if (autoStraight != null) {
                    progressValue = autoStraight.autoIntensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_MANUAL_STRAIGHT: {
                RoundStraightInfo.ManualStraight manualStraight = getManualStraight(false);
                if (manualStraight != null) {
                    progressValue = manualStraight.manualIntensity;
                }
                break;
            }
            case MenuConst.MENU_AUTO_SLIM1:
            case MenuConst.MENU_AUTO_SLIM2:
            case MenuConst.MENU_AUTO_SLIM3:
            case MenuConst.MENU_AUTO_SLIM: {
                RoundSlimInfo.AutoSlim autoSlim = getAutoSlim(false);
                if (autoSlim != null) {
                    // Auto slim keeps one intensity per slot, and slimIndex picks the slot for the
                    // selected menu. The neck case below works the same way through neckIndex.
                    progressValue = autoSlim.getAutoIntensity()[slimIndex(selectedMenu.id)];
                }
                break;
            }
            case MenuConst.MENU_MANUAL_SLIM: {
                RoundSlimInfo.ManualSlim manualSlim = getManualSlim(false);
                if (manualSlim != null) {
                    progressValue = manualSlim.intensity;
                }
                break;
            }
            case MenuConst.MENU_NECK_AUTO:
            case MenuConst.MENU_SHOULDER_AUTO:
            case MenuConst.MENU_BROAD_AUTO: {
                RoundNeckInfo.AutoNeck autoNeck = getAutoNeck(false);
                if (autoNeck != null) {
                    progressValue = autoNeck.intensity[neckIndex(selectedMenu.id)];
                }
                break;
            }
            case MenuConst.MENU_ARMS_ALL: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    progressValue = armsInfo.allIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_FORE_LEFT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    progressValue = armsInfo.leftForearmIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_UPPER_LEFT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    progressValue = armsInfo.leftUpperarmIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_FORE_RIGHT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    progressValue = armsInfo.rightForearmIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_UPPER_RIGHT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    progressValue = armsInfo.rightUpperarmIntensity;
                }
                break;
            }
            default:
                break;
        }

        // The value goes to whichever bar setSeekBarVisibility just revealed, so the visible bar
        // and the stored value always come from the same usesPrimarySeekBar test.
        if (usesPrimarySeekBar()) {
            int progress = (int) (progressValue * seekBar.getMax());
            seekBar.setProgressInternal(progress, false);
        } else {
            int progress = (int) (progressValue * secondSeekBar.getMax());
            secondSeekBar.setProgressInternal(progress, false);
        }
    }

    /**
     * Dismisses and forgets the view saved by createDefaultIdentifyView; with no saved view it
     * does nothing.
     */
    public final void dismissHighlight() {
        HighlightView view = identifyView;
        if (view != null) {
            view.dismiss();
            identifyView = null;
        }
    }

    /**
     * Mirrors stepStack's previous and next availability onto the activity's undo and redo
     * buttons.
     */
    public final void updateHistoryButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Creates the chest circle control once, hidden, with a listener whose onStart calls
     * resetBoob, so each new circle gesture bakes the current mesh. initMatrixHelper runs together
     * with that first creation. The container is made visible on every call.
     */
    public final void showCircleControl() {
        if (circleControl == null) {
            circleControl = new CircleControlView(activity);
            circleControl.setTransformHelper(activity.zoomController);
            circleControl.setVisibility(View.INVISIBLE);

            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            circleControl.setControlListener(new CircleControlView.CircleControlListener() {
                @Override
                public void onStart() {
                    resetBoob();
                }

                @Override
                public void onChange() {
                }

                @Override
                public void onFinish() {
                }
            });
            getContainer().addView(circleControl, lp);
            initMatrixHelper();
        }

        getContainer().setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        updateProFlag();
    }

    /**
     * Creates the belly control once. The zoom controller is first set up from the post pass
     * viewport's four values, and the control is sized from the first two. It starts GONE until
     * updateControlVisibility reveals it.
     */
    public final void showBreastControl() {
        if (breastControl == null) {
            int[] boundInt = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(boundInt[0], boundInt[1], boundInt[2], boundInt[3]);
            breastControl = new BreastControlView(activity);
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            breastControl.setVisibility(View.GONE);
            breastControl.setTransformHelper(activity.getZoomController());
            getContainer().addView(breastControl, lp);
            breastControl.initWithSize(boundInt[0], boundInt[1]);
            breastControl.setControlListener(breastListener);
            return;
        }
    }

    /**
     * While the panel is hidden, only a null step or a step of this panel's type is handled: its
     * round copy goes back into the pool, and its image triggers identification. While visible,
     * the panel moves its own stepStack forward and restores that step, then refreshes history
     * buttons, dots and the selection.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (!isViewVisible()) {
            boolean handledStep = step == null || step.editType == FuncType.BEAUTY_BODY2;
            if (handledStep) {
                applyStepRound((RoundStep<RoundBodyAllInfo>) step);
                updateProFlag();
            }
            return;
        }
        restoreStep(stepStack.next());
        updateProFlag();
        updateHistoryButtons();
        refreshEditedHints();
        refreshAll();
    }

    /**
     * Loads the auto and manual menu lists once; the same MenuBean objects later carry the hasEdit
     * and usedPro flags.
     */
    public final void initMenuList() {
        autoMenus = MenuConfig.slimMenus();
        manualMenus = MenuConfig.manualBodyMenus();
    }

    /**
     * Created once, after the zoom controller is set up from the post pass viewport, and sized to
     * that controller's image width and height for the chest mesh warp.
     */
    public final void initMatrixHelper() {
        if (matrixHelper == null) {
            matrixHelper = new MeshWarper();
            int[] boundInt = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(boundInt[0], boundInt[1], boundInt[2], boundInt[3]);
            matrixHelper.resize(activity.getZoomController().getImageWidth(), activity.getZoomController().getImageHeight());
        }
    }

    /**
     * Registers the combined round plus one round per body part, all with the same id. Each part
     * round points at the part object held by the combined info, so writes through either are
     * visible to both. deleteAllRounds and clearRoundsOfBody must list the same parts.
     */
    public final void addRoundsToPool(EditRound<RoundBodyAllInfo> round) {
        RoundPool.getInstance().addBodyAllRound(round);
        EditRound<RoundSlimInfo> roundSlim = new EditRound<>(round.id);
        roundSlim.editInfo = round.editInfo.roundSlimInfo;
        RoundPool.getInstance().addSlimRound(roundSlim);

        EditRound<RoundBoobInfo> roundBoob = new EditRound<>(round.id);
        roundBoob.editInfo = round.editInfo.roundBoobInfo;
        RoundPool.getInstance().addBoobRound(roundBoob);

        EditRound<RoundBellyInfo> roundBelly = new EditRound<>(round.id);
        roundBelly.editInfo = round.editInfo.roundBellyInfo;
        RoundPool.getInstance().addBellyRound(roundBelly);

        EditRound<RoundStretchInfo> roundStretch = new EditRound<>(round.id);
        roundStretch.editInfo = round.editInfo.roundStretchInfo;
        RoundPool.getInstance().addStretchRound(roundStretch);

        EditRound<RoundLegsInfo> roundLegs = new EditRound<>(round.id);
        roundLegs.editInfo = round.editInfo.roundLegsInfo;
        RoundPool.getInstance().addLegsRound(roundLegs);

        EditRound<RoundStraightInfo> roundStraight = new EditRound<>(round.id);
        roundStraight.editInfo = round.editInfo.roundStraightInfo;
        RoundPool.getInstance().addStraightRound(roundStraight);

        EditRound<RoundButtInfo> roundButt = new EditRound<>(round.id);
        roundButt.editInfo = round.editInfo.roundButtInfo;
        RoundPool.getInstance().addButtRound(roundButt);
        // The butt filter is handed the new butt info directly here whenever the editor exists;
        // the other parts get no such call in this method.
        if (imageEditor != null) {
            imageEditor.getButtFilter().setInfo(roundButt.editInfo);
        }

        EditRound<RoundNeckInfo> roundNeck = new EditRound<>(round.id);
        roundNeck.editInfo = round.editInfo.roundNeckInfo;
        RoundPool.getInstance().addNeckRound(roundNeck);

        EditRound<RoundArmsInfo> roundArms = new EditRound<>(round.id);
        roundArms.editInfo = round.editInfo.roundArmsInfo;
        RoundPool.getInstance().addArmsRound(roundArms);
    }

    public final void initSeekBars() {
        seekBar.setSeekBarListener(seekBarListener);
        secondSeekBar.setSeekBarListener(seekBarListener);
    }

    @Override
    public void onRoundLoaded(RoundStep roundStep) {
        super.onRoundLoaded(roundStep);
        updateProFlag();
    }

    /**
     * Both appliers run for every change, and each ignores ids it has no branch for. A render is
     * requested even when no menu matched.
     */
    public final void onIntensityChanged(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        applyAutoIntensity(selectedMenu.id, intensity);
        applyManualIntensity(selectedMenu.id, intensity);
        requestRender();
    }

    /**
     * Creates the butt control once and wires it: start and change copy the control geometry into
     * the last manual effect, and end also pushes a step. Geometry is refreshed on every call,
     * including the first.
     */
    public final void showButtControl() {
        if (buttControl == null) {
            buttControl = new Butt2ControlView(activity);
            buttControl.setTransformHelper(activity.getZoomController());
            buttControl.setOnControlListener(new Butt2ControlView.ControlListener() {
                @Override
                public void onStartControl() {
                    activity.setAdjusting(true);
                    RoundButtInfo.ManualEffect manualEffect = getManualButt(false);
                    if (manualEffect != null) {
                        syncButtPos(manualEffect);
                    }
                }

                @Override
                public void onChangeControl() {
                    RoundButtInfo.ManualEffect manualEffect = getManualButt(false);
                    if (manualEffect != null) {
                        syncButtPos(manualEffect);
                    }
                }

                @Override
                public void onEndControl() {
                    activity.setAdjusting(false);
                    RoundButtInfo.ManualEffect manualEffect = getManualButt(false);
                    if (manualEffect != null) {
                        syncButtPos(manualEffect);
                        pushFuncStep();
                        refreshEditedHints();
                    }
                }
            });
            buttControl.setVisibility(View.GONE);
            buttControl.resetButt();
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getContainer().addView(buttControl, lp);
        }
        buttControl.updateGeometry();
    }

    /**
     * Stores the waist control corners in slimRect after mapping them through the display matrix
     * and the centring offsets, together with the rotation in radians. It returns with no change
     * when the control, the entry or the editor is missing. Offsets example: a 1080x1600 container
     * with a 1080x1200 image gives dx 0 and dy 200.
     */
    public final void saveSlimControlRect() {
        RoundSlimInfo.ManualSlim manualSlim = getManualSlim(false);
        if (slimControl == null || manualSlim == null || imageEditor == null) {
            return;
        }

        Size size = imageEditor.getImageSize();

        float dy = (getContainer().getHeight() - size.getHeight()) * 0.5f;
        float dx = (getContainer().getWidth() - size.getWidth()) * 0.5f;

        Matrix matrix = activity.zoomController.getDisplayMatrix();

        PointF clPointL = slimControl.normalizeLeftTopRotated(matrix, dx, dy);
        PointF clPointR = slimControl.normalizeRightBottomRotated(matrix, dx, dy);

        float radian = slimControl.getRadian();

        manualSlim.slimRect.set(clPointL.x, clPointL.y, clPointR.x, clPointR.y);
        manualSlim.radian = radian;
    }

    /**
     * Prepares the overlay for the selected manual menu, then applies visibility to all controls.
     * Auto menus create nothing, but the final call still hides any overlay left from a manual
     * menu.
     */
    public final void showControlView() {
        if (selectedMenu == null) {
            return;
        }
        int id = selectedMenu.id;
        if (id == MenuConst.MENU_BELLY_MANUAL) {
            showBreastControl();
        } else if (id == MenuConst.MENU_CHEST_MANUAL) {
            showCircleControl();
        } else if (id == MenuConst.MENU_LEGS_MANUAL_STRETCH) {
            showTallerControl();
        } else if (id == MenuConst.MENU_LEGS_MANUAL_SLIM) {
            showSlimLegsControl();
        } else if (id == MenuConst.MENU_LEGS_MANUAL_STRAIGHT) {
            // Straight: the control is created, bound to the stored position or the detected
            // joints, and its transform rect reset to the current display rect before that
            // position is saved.
            showStraightControl();
            syncStraightControl();
            updateStraightRect();
        } else if (id == MenuConst.MENU_MANUAL_SLIM) {
            // Waist: ensureEditInfo runs only after showSlimControl, because creating a ManualSlim
            // reads the control's position. syncSlimControl then ties the control to that entry.
            showSlimControl();
            ensureEditInfo();
            syncSlimControl();
        } else if (id == MenuConst.MENU_BUTT_LIFT_MANUAL || id == MenuConst.MENU_BUTT_PLUMP_MANUAL) {
            showButtControl();
        }
        updateControlVisibility();
    }

    /**
     * After saving, scans every body round and fires one event for each feature used, plus a
     * summary event each for auto and manual use. Flags are combined across rounds, so a feature
     * is reported once even when several rounds used it. Auto infos are read only for the person
     * in EditStatus.selectedBody.
     */
    @Override
    public void onAfterSave() {
        super.onAfterSave();
        boolean autoUsed = false;
        boolean autoSlim = false;
        boolean autoWaist1 = false;
        boolean autoWaist2 = false;
        boolean autoWaist3 = false;
        boolean autoBoob = false;
        boolean autoBelly = false;
        boolean autoLonger = false;
        boolean autoLegs = false;
        boolean autoStraight = false;
        boolean autoHip = false;
        boolean autoPlump = false;
        boolean autoNeck = false;
        boolean autoShoulder = false;
        boolean autoBroad = false;
        boolean autoArms = false;
        boolean autoUpperL = false;
        boolean autoForearmL = false;
        boolean autoUpperR = false;
        boolean autoForearmR = false;
        boolean manualUsed = false;
        boolean manualSlim = false;
        boolean manualBoob = false;
        boolean manualBelly = false;
        boolean manualHip = false;
        boolean manualPlump = false;
        boolean manualLonger = false;
        boolean manualLegs = false;
        boolean manualStraight = false;
        for (RoundBodyAllInfo info : getAllBodyRounds()) {
            if (info == null) {
                continue;
            }
            RoundSlimInfo roundSlimInfo = info.roundSlimInfo;
            if (roundSlimInfo != null) {
                // The else-if chain reports only the first non-zero slot in each round, checking
                // slots 0, 1, 2 and 3 in order as waist2, slim, waist1 and waist3.
                RoundSlimInfo.AutoSlim slim = roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
                if (slim != null) {
                    if (!GeometryUtil.isEqual(slim.getAutoIntensity()[0], 0)) {
                        autoUsed = true;
                        autoWaist2 = true;
                    } else if (!GeometryUtil.isEqual(slim.getAutoIntensity()[1], 0)) {
                        autoUsed = true;
                        autoSlim = true;
                    } else if (!GeometryUtil.isEqual(slim.getAutoIntensity()[2], 0)) {
                        autoUsed = true;
                        autoWaist1 = true;
                    } else if (!GeometryUtil.isEqual(slim.getAutoIntensity()[3], 0)) {
                        autoUsed = true;
                        autoWaist3 = true;
                    }
                }
                // Each manual list counts as used as soon as one entry reports adjusted(); the
                // remaining entries are not checked.
                for (RoundSlimInfo.ManualSlim manualInfo : info.roundSlimInfo.getManualInfos()) {
                    if (manualInfo != null && manualInfo.adjusted()) {
                        manualUsed = true;
                        manualSlim = true;
                        break;
                    }
                }
            }
            RoundBoobInfo roundBoobInfo = info.roundBoobInfo;
            if (roundBoobInfo != null) {
                RoundBoobInfo.AutoBoob boob = roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
                if (boob != null && !GeometryUtil.isEqual(boob.intensity, 0)) {
                    autoUsed = true;
                    autoBoob = true;
                }
                RoundBoobInfo.ManualBoob manualInfo = info.roundBoobInfo.getManualInfo();
                if (manualInfo != null && !GeometryUtil.isEqual(manualInfo.intensity, 0)) {
                    manualUsed = true;
                    manualBoob = true;
                }
            }
            RoundBellyInfo roundBellyInfo = info.roundBellyInfo;
            if (roundBellyInfo != null) {
                RoundBellyInfo.AutoBellyInfo bellyInfo = roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
                if (bellyInfo != null && !GeometryUtil.isEqual(bellyInfo.intensity, 0)) {
                    autoUsed = true;
                    autoBelly = true;
                }
                for (RoundBellyInfo.ManualBellyInfo manualInfo : info.roundBellyInfo.getManualInfos()) {
                    if (manualInfo != null && manualInfo.adjusted()) {
                        manualUsed = true;
                        manualBelly = true;
                        break;
                    }
                }
            }
            RoundStretchInfo roundStretchInfo = info.roundStretchInfo;
            if (roundStretchInfo != null) {
                RoundStretchInfo.AutoStretch stretch = roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                if (stretch != null && !GeometryUtil.isEqual(stretch.intensity, 0)) {
                    autoUsed = true;
                    autoLonger = true;
                }
                for (RoundStretchInfo.ManualStretch manualInfo : info.roundStretchInfo.getManualInfos()) {
                    if (manualInfo != null && manualInfo.adjusted()) {
                        manualUsed = true;
                        manualLonger = true;
                        break;
                    }
                }
            }
            RoundLegsInfo roundLegsInfo = info.roundLegsInfo;
            if (roundLegsInfo != null) {
                RoundLegsInfo.AutoSlim legs = roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
                if (legs != null && !GeometryUtil.isEqual(legs.autoIntensity, 0)) {
                    autoUsed = true;
                    autoLegs = true;
                }
                for (RoundLegsInfo.ManualSlim manualInfo : info.roundLegsInfo.getManualInfos()) {
                    if (manualInfo != null && manualInfo.adjusted()) {
                        manualUsed = true;
                        manualLegs = true;
                        break;
                    }
                }
            }
            RoundStretchInfo roundStretchInfo1 = info.roundStretchInfo;
            if (roundStretchInfo1 != null) {
                RoundStretchInfo.AutoStretch stretch = roundStretchInfo1.findAutoInfo(EditStatus.selectedBody);
                if (stretch != null && !GeometryUtil.isEqual(stretch.intensity, 0)) {
                    autoUsed = true;
                    autoStraight = true;
                }
                for (RoundStretchInfo.ManualStretch manualInfo : info.roundStretchInfo.getManualInfos()) {
                    if (manualInfo != null && manualInfo.adjusted()) {
                        manualUsed = true;
                        manualStraight = true;
                    }
                }
            }
            // Butt lift and plump count as auto-used when either side's strength is non-zero.
            // Manual lift also needs hasEffect(), while any existing manual plump effect counts.
            RoundButtInfo roundButtInfo = info.roundButtInfo;
            if (roundButtInfo != null) {
                RoundButtInfo.Effect liftEffect = roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
                if (liftEffect != null && (!GeometryUtil.isEqual(liftEffect.leftIntensity, 0)
                        || !GeometryUtil.isEqual(liftEffect.rightIntensity, 0))) {
                    autoUsed = true;
                    autoHip = true;
                }
                RoundButtInfo.Effect plumpEffect = info.roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
                if (plumpEffect != null && (!GeometryUtil.isEqual(plumpEffect.leftIntensity, 0)
                        || !GeometryUtil.isEqual(plumpEffect.rightIntensity, 0))) {
                    autoUsed = true;
                    autoPlump = true;
                }
                RoundButtInfo.Effect lastManualLiftEffect = info.roundButtInfo.getLastManualLiftEffect();
                if (lastManualLiftEffect != null && lastManualLiftEffect.hasEffect()) {
                    manualUsed = true;
                    manualHip = true;
                }
                if (info.roundButtInfo.getLastManualPlumpEffect() != null) {
                    manualUsed = true;
                    manualPlump = true;
                }
            }
            RoundNeckInfo roundNeckInfo = info.roundNeckInfo;
            if (roundNeckInfo != null) {
                // As with slim, only the first non-zero neck slot is reported, in the order neck,
                // shoulder, broad.
                RoundNeckInfo.AutoNeck neck = roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
                if (neck != null) {
                    if (!GeometryUtil.isEqual(neck.intensity[0], 0)) {
                        autoUsed = true;
                        autoNeck = true;
                    } else if (!GeometryUtil.isEqual(neck.intensity[1], 0)) {
                        autoUsed = true;
                        autoShoulder = true;
                    } else if (!GeometryUtil.isEqual(neck.intensity[2], 0)) {
                        autoUsed = true;
                        autoBroad = true;
                    }
                }
            }
            RoundArmsInfo roundArmsInfo = info.roundArmsInfo;
            if (roundArmsInfo != null) {
                RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                if (armsInfo != null) {
                    // The arms event needs the overall intensity and all four limb intensities to
                    // be non-zero. Each limb event checks only its own value, so both kinds can
                    // fire for one round.
                    if (!GeometryUtil.isEqual(armsInfo.allIntensity, 0) && !GeometryUtil.isEqual(armsInfo.leftForearmIntensity, 0)
                            && !GeometryUtil.isEqual(armsInfo.leftUpperarmIntensity, 0)
                            && !GeometryUtil.isEqual(armsInfo.rightForearmIntensity, 0)
                            && !GeometryUtil.isEqual(armsInfo.rightUpperarmIntensity, 0)) {
                        autoArms = true;
                        autoUsed = true;
                    }
                    if (!GeometryUtil.isEqual(armsInfo.leftForearmIntensity, 0)) {
                        autoForearmL = true;
                        autoUsed = true;
                    }
                    if (!GeometryUtil.isEqual(armsInfo.leftUpperarmIntensity, 0)) {
                        autoUpperL = true;
                        autoUsed = true;
                    }
                    if (!GeometryUtil.isEqual(armsInfo.rightForearmIntensity, 0)) {
                        autoForearmR = true;
                        autoUsed = true;
                    }
                    if (!GeometryUtil.isEqual(armsInfo.rightUpperarmIntensity, 0)) {
                        autoUsed = true;
                        autoUpperR = true;
                    }
                }
            }
        }
        if (autoUsed) {
            EventReporter.bodyAutoSave();
        }
        if (autoSlim) {
            EventReporter.bodyAutoSaveItem("slim");
        }
        if (autoWaist1) {
            EventReporter.bodyAutoSaveItem("waist1");
        }
        if (autoWaist2) {
            EventReporter.bodyAutoSaveItem("waist2");
        }
        if (autoWaist3) {
            EventReporter.bodyAutoSaveItem("waist3");
        }
        if (autoBoob) {
            EventReporter.bodyAutoSaveItem("boob");
        }
        if (autoBelly) {
            EventReporter.bodyAutoSaveItem("belly");
        }
        if (autoLonger) {
            EventReporter.bodyAutoSaveItem("logger");
        }
        if (autoLegs) {
            EventReporter.bodyAutoSaveItem("legs");
        }
        if (autoStraight) {
            EventReporter.bodyAutoSaveItem("straight");
        }
        if (autoHip) {
            EventReporter.bodyAutoSaveItem("hip");
        }
        if (autoPlump) {
            EventReporter.bodyAutoSaveItem("plump");
        }
        if (autoNeck) {
            EventReporter.bodyAutoSaveItem("nect");
        }
        if (autoShoulder) {
            EventReporter.bodyAutoSaveItem("shoulder");
        }
        if (autoBroad) {
            EventReporter.bodyAutoSaveItem("broad");
        }
        if (autoArms) {
            EventReporter.bodyAutoSaveItem("arms");
        }
        if (autoUpperL) {
            EventReporter.bodyAutoSaveItem("upperL");
        }
        if (autoForearmL) {
            EventReporter.bodyAutoSaveItem("forearmL");
        }
        if (autoUpperR) {
            EventReporter.bodyAutoSaveItem("upperR");
        }
        if (autoForearmR) {
            EventReporter.bodyAutoSaveItem("forearmR");
        }
        if (manualUsed) {
            EventReporter.bodyManualSave();
        }
        if (manualSlim) {
            EventReporter.bodyManualSaveItem("slim");
        }
        if (manualBoob) {
            EventReporter.bodyManualSaveItem("boob");
        }
        if (manualBelly) {
            EventReporter.bodyManualSaveItem("belly");
        }
        if (manualHip) {
            EventReporter.bodyManualSaveItem("hip");
        }
        if (manualPlump) {
            EventReporter.bodyManualSaveItem("plump");
        }
        if (manualLonger) {
            EventReporter.bodyManualSaveItem("longer");
        }
        if (manualLegs) {
            EventReporter.bodyManualSaveItem("legs");
        }
        if (manualStraight) {
            EventReporter.bodyManualSaveItem("straight");
        }
    }

    /**
     * Saves only when the control is still tagged with this ManualSlim's toString(), as
     * syncSlimControl sets it. A position therefore cannot land in an entry the control was not
     * showing.
     */
    public final void saveSlimControlPos() {
        RoundSlimInfo.ManualSlim manualSlim = getManualSlim(false);
        if (slimControl != null && manualSlim != null && manualSlim.toString().equals(slimControl.getControlTag())) {
            manualSlim.controlPos = slimControl.getCurrentPos();
        }
    }

    /**
     * Creates the legs control once, hidden, laid out to the container and limited to the centred
     * image bounds, which are computed as in saveSlimControlRect.
     */
    public final void showSlimLegsControl() {
        if (slimLegsControl == null) {
            slimLegsControl = new SlimLegsControlView(activity, new PosInfo());
            FrameLayout.LayoutParams lpSlim =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            slimLegsControl.initLayout(getContainer().getWidth(), getContainer().getHeight());
            slimLegsControl.setDragIconTransform(true);
            slimLegsControl.setVisibility(View.INVISIBLE);
            getContainer().addView(slimLegsControl, lpSlim);

            slimLegsControl.setControlListener(legsListener);

            Size size = imageEditor.getImageSize();

            float top = (getContainer().getHeight() - size.getHeight()) * 0.5f;
            float bottom = top + size.getHeight();
            float leftBorder = (getContainer().getWidth() - size.getWidth()) * 0.5f;
            float rightBorder = leftBorder + size.getWidth();

            RectF rectF = new RectF(leftBorder, top, rightBorder, bottom);
            slimLegsControl.setTransformRect(rectF);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        if (mode == AUTO && !detected) {
            detectDefault();
        }

        if (mode == MANUAL && !UserDataStore.isBodyManualToastShown()) {
            UserDataStore.setBodyManualToastShown();
            activity.showTip(getString(R.string.beauty_body_manual_toast), 2000L);
        }

        refreshMenuData();
        setTouchEnabled(getEditId());
        pushFuncStep();
        updateProFlag();
        refreshEditedHints();
        checkShowGuide();

        EventReporter.bodyEnter();
    }

    /**
     * Same corner mapping as saveSlimControlRect, written into the legs entry's rect and radian.
     * It returns unchanged when the control, the entry or the editor is missing.
     */
    public final void saveLegsControlRect() {
        RoundLegsInfo.ManualSlim manualSlim = getManualLegs(false);
        if (slimLegsControl == null || manualSlim == null || imageEditor == null) {
            return;
        }

        Size size = imageEditor.getImageSize();

        float dy = (getContainer().getHeight() - size.getHeight()) * 0.5f;
        float dx = (getContainer().getWidth() - size.getWidth()) * 0.5f;

        Matrix matrix = activity.zoomController.getDisplayMatrix();

        PointF clPointL = slimLegsControl.getLeftCornerInView(matrix, dx, dy);
        PointF clPointR = slimLegsControl.getRightCornerInView(matrix, dx, dy);

        float radian = slimLegsControl.getRadian();

        manualSlim.rect.set(clPointL.x, clPointL.y, clPointR.x, clPointR.y);
        manualSlim.radian = radian;
    }

    /**
     * Creates the straight control once, hidden, with the centred image bounds as its first
     * transform rect; showControlView later replaces that rect with the display rect. Limit tips
     * are shown by the activity, and a reset writes layout and position into the ManualStraight
     * right away.
     */
    public final void showStraightControl() {
        if (straightControl == null) {
            straightControl = new StraightControlView(activity, new PosInfo());

            Size size = imageEditor.getImageSize();

            float top = (getContainer().getHeight() - size.getHeight()) * 0.5f;
            float bottom = top + size.getHeight();
            float leftBorder = (getContainer().getWidth() - size.getWidth()) * 0.5f;
            float rightBorder = leftBorder + size.getWidth();

            RectF rectF = new RectF(leftBorder, top, rightBorder, bottom);
            straightControl.setTransformRect(rectF);

            FrameLayout.LayoutParams lpSlim =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            straightControl.setSize(getContainer().getWidth(), getContainer().getHeight());
            straightControl.setDragIconTransform(true);
            straightControl.setVisibility(View.INVISIBLE);

            straightControl.setLimitListener(new StraightControlView.LimitListener() {
                @Override
                public void showTip(String tip) {
                    activity.showTip(tip);
                }

                @Override
                public void onResetStart() {
                    layoutStraightOverlay();
                    saveStraightControlPos();
                }
            });

            getContainer().addView(straightControl, lpSlim);

            straightControl.setControlListener(straightListener);
        }
    }

    /**
     * Unlike the waist case there is no tag check: the legs control position is written into
     * whichever entry is currently last.
     */
    public final void saveLegsControlPos() {
        RoundLegsInfo.ManualSlim manualSlim = getManualLegs(false);
        if (slimLegsControl != null && manualSlim != null && imageEditor != null) {
            manualSlim.controlPos = slimLegsControl.getCurrentPos();
        }
    }

    /**
     * Creates the stretch lines control once. setup receives the container size and the vertical
     * range 0 to the image height, and the adjust rect is the centred image bounds.
     */
    public final void showTallerControl() {
        if (tallerControl == null) {
            tallerControl = new TallerControlView(activity);
            FrameLayout.LayoutParams lpTaller =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tallerControl.setVisibility(View.GONE);
            getContainer().addView(tallerControl, lpTaller);

            Size size = imageEditor.getImageSize();

            tallerControl.setResponseTouch(true);
            tallerControl.setup(getContainer().getWidth(), getContainer().getHeight(), 0, size.getHeight());
            tallerControl.setControlListener(tallerListener);

            float top = (getContainer().getHeight() - size.getHeight()) * 0.5f;
            float bottom = top + size.getHeight();
            float leftBorder = (getContainer().getWidth() - size.getWidth()) * 0.5f;
            float rightBorder = leftBorder + size.getWidth();

            RectF rectF = new RectF(leftBorder, top, rightBorder, bottom);
            tallerControl.setAdjustRect(rectF);
        }
    }

    /**
     * Uses autoCreate true, so calling it creates a round and a ManualStraight when none exist.
     * The control then writes its render positions into that entry from the display matrix and the
     * centring paddings.
     */
    public final void layoutStraightOverlay() {
        RoundStraightInfo.ManualStraight manualStraight = getManualStraight(true);
        if (straightControl != null && manualStraight != null && imageEditor != null) {
            Size size = imageEditor.getImageSize();
            float centerXPadding = (getContainer().getWidth() - size.getWidth()) * 0.5f;
            float centerYPadding = (getContainer().getHeight() - size.getHeight()) * 0.5f;

            Matrix matrix = activity.zoomController.getDisplayMatrix();

            straightControl.fillRenderPos(manualStraight, matrix, centerXPadding, centerYPadding);
        }
    }

    /**
     * Horizontal menu list. Change animations are turned off, so the item updates sent by
     * refreshEditedHints redraw without the change animation. The adapter shows five items at
     * once, checks pro status, and reports selections to menuListener.
     */
    public final void initMenuRecycler() {
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        menuRecycler.setLayoutManager(layoutManager);

        SimpleItemAnimator animator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }

        menuAdapter = new MenuAdapter6();
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setVisibleCount(5);
        menuRecycler.setAdapter(menuAdapter);

        menuAdapter.setListener(menuListener);
    }

    /**
     * Copies the straight control's current position into the last ManualStraight when the
     * control, the entry and the editor all exist.
     */
    public final void saveStraightControlPos() {
        RoundStraightInfo.ManualStraight manualStraight = getManualStraight(false);
        if (straightControl != null && manualStraight != null && imageEditor != null) {
            manualStraight.controlPos = straightControl.getCurrentPos();
        }
    }

    /**
     * Creates the waist control once. Unlike the other overlays it is added without being hidden,
     * so updateControlVisibility decides whether it shows. Its transform rect is the centred image
     * bounds.
     */
    public final void showSlimControl() {
        if (slimControl == null) {
            slimControl = new SlimControlView(activity, new PosInfo());
            FrameLayout.LayoutParams lpSlim =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            slimControl.setViewSize(getContainer().getWidth(), getContainer().getHeight());
            slimControl.setDragIconTransform(true);

            getContainer().addView(slimControl, lpSlim);

            slimControl.setControlListener(slimListener);

            Size size = imageEditor.getImageSize();

            float top = (getContainer().getHeight() - size.getHeight()) * 0.5f;
            float bottom = top + size.getHeight();

            float leftBorder = (getContainer().getWidth() - size.getWidth()) * 0.5f;
            float rightBorder = leftBorder + size.getWidth();
            RectF rectF = new RectF(leftBorder, top, rightBorder, bottom);
            slimControl.setTransformRect(rectF);
        }
    }

    /**
     * Uses the pooled matrix with the stretch's id and registers the stretch's own matrix on first
     * use. The matrix is scaled about the container centre by computeStretchScale, the activity
     * reapplies transforms, and then the lines move.
     */
    public final void applyStretchMatrix() {
        RoundStretchInfo.ManualStretch manualStretch = getManualStretch(false);
        if (manualStretch == null) {
            return;
        }
        EditMatrix matrix = MatrixPool.getInstance().getMatrixById(manualStretch.id);
        if (matrix == null) {
            matrix = manualStretch.matrix;
            MatrixPool.getInstance().addMatrix(manualStretch.matrix);
        }

        float[] scale = computeStretchScale(manualStretch);

        float pivotX = getContainer().getWidth() * 0.5f;
        float pivotY = getContainer().getHeight() * 0.5f;
        matrix.matrix.setScale(scale[0], scale[1], pivotX, pivotY);
        activity.refreshTransform();

        // 变形后 更新 tallerControl
        applyStretchPos();
    }

    public final void initMenus() {
        initMenuRecycler();
    }

    // 每个人体占 34 个值, 即 17 个 (x, y) 点
    public PointF mapBodyPoint(Matrix matrix, Size size, float[] values, int bodyIndex, int pointIndex) {
        // Example: body 1, point 12 reads values[58] and values[59]. The coordinates are fractions
        // of the image, so they are multiplied by the image size and shifted by the centring
        // padding before the optional matrix maps them.
        int index = bodyIndex * 34 + pointIndex * 2;
        PointF point = new PointF(values[index] * size.getWidth() + (getContainer().getWidth() - size.getWidth()) * 0.5f,
                values[index + 1] * size.getHeight() + (getContainer().getHeight() - size.getHeight()) * 0.5f);
        if (matrix != null) {
            float[] pts = {point.x, point.y};
            matrix.mapPoints(pts);
            point.set(pts[0], pts[1]);
        }
        return point;
    }

    /**
     * The bi-directional bar is used unless the selected menu is in extraIdList; with no
     * selection, the primary bar counts as chosen.
     */
    public final boolean usesPrimarySeekBar() {
        MenuBean menuBean = selectedMenu;
        return menuBean == null || !extraIdList.contains(menuBean.id);
    }

    /**
     * Derives x and y scale factors by fitting the surface to the original aspect w / h and to the
     * stretched aspect w / (h + deltaH), with deltaH = (scale - 1) * hT * h, then dividing the
     * fitted sizes. With intensity 0, targetVhHeight equals h and both factors are 1.
     */
    public final float[] computeStretchScale(RoundStretchInfo.ManualStretch manualStretch) {
        float intensity = scaleFactor(manualStretch.intensity);
        float hT = 1 - manualStretch.distanceTop - manualStretch.distanceBottom;

        float[] matrixValues = activity.getMatrixVertices(manualStretch.matrix.id);
        float w = matrixValues[2] - matrixValues[0];
        float h = matrixValues[5] - matrixValues[1];
        float newH = hT * h;

        float targetVhHeight = intensity * newH - newH + h;

        Size size = imageEditor.getSurfaceSize();
        float width = size.getWidth();
        float height = size.getHeight();

        RectF normalRectF = GeometryUtil.fitToAspectRectF(width, height, w / h);
        RectF targetRectF = GeometryUtil.fitToAspectRectF(width, height, w / targetVhHeight);

        float scaleX = targetRectF.width() / normalRectF.width();
        float scaleY = targetRectF.height() / normalRectF.height();

        return new float[]{targetVhHeight > size.getHeight() ? targetRectF.width() / normalRectF.width() : scaleX, scaleY};
    }

    /**
     * In manual mode, creates only the entry for the selected menu. In auto mode, creates the
     * selected person's auto info in every part, so whichever auto slider moves has a target. Does
     * nothing with no selection.
     */
    public final void ensureEditInfo() {
        if (selectedMenu == null) {
            return;
        }
        if (mode == MANUAL) {
            int id = selectedMenu.id;
            if (id == MenuConst.MENU_MANUAL_SLIM) {
                getManualSlim(true);
            } else if (id == MenuConst.MENU_CHEST_MANUAL) {
                getManualBoob(true);
            } else if (id == MenuConst.MENU_BELLY_MANUAL) {
                getManualBelly(true);
            } else if (id == MenuConst.MENU_BUTT_LIFT_MANUAL || id == MenuConst.MENU_BUTT_PLUMP_MANUAL) {
                getManualButt(true);
            } else if (id == MenuConst.MENU_LEGS_MANUAL_STRETCH) {
                getManualStretch(true);
            } else if (id == MenuConst.MENU_LEGS_MANUAL_SLIM) {
                getManualLegs(true);
            } else if (id == MenuConst.MENU_LEGS_MANUAL_STRAIGHT) {
                getManualStraight(true);
            }
        } else {
            getAutoSlim(true);
            getAutoBoob(true);
            getAutoBelly(true);
            getAutoStretch(true);
            getAutoLegs(true);
            getAutoStraight(true);
            getAutoLift(true);
            getAutoPlump(true);
            getAutoNeck(true);
            getArmsInfo(true);
        }
    }

    /**
     * Shows the waist tip, raised by 30 dp, the first time any auto slim menu is clicked, then
     * stores the flag so it never repeats.
     */
    public final void showSlimTipOnce(MenuBean menuBean) {
        int id = menuBean.id;
        if ((id == MenuConst.MENU_AUTO_SLIM || id == MenuConst.MENU_AUTO_SLIM1 || id == MenuConst.MENU_AUTO_SLIM2 || id == MenuConst.MENU_AUTO_SLIM3)
                && !PrettyUpStore.readBoolean(KEY_BEAUTY_BODY_SILM_TIP, false)) {
            activity.showTip(getString(R.string.edit_beauty_body_silm_tip), -ScreenUtils.dpToPx(30.0f), 2000L);
            PrettyUpStore.writeBoolean(KEY_BEAUTY_BODY_SILM_TIP, true);
        }
    }

    /**
     * Counterpart of onStepApplied. While hidden, it undoes the replaced step's effect, deleting
     * its rounds or clearing all body rounds when it is null. While visible, it moves stepStack
     * back and restores the earlier step.
     */
    @Override
    public void onStepReplaced(EditStep oriStep, EditStep newStep) {
        if (!isViewVisible()) {
            boolean handledStep = oriStep == null || oriStep.editType == FuncType.BEAUTY_BODY2;
            if (handledStep) {
                restoreFromStep((RoundStep<RoundBodyAllInfo>) oriStep, (RoundStep) newStep);
                updateProFlag();
            }
            return;
        }
        restoreStep(stepStack.prev());
        updateProFlag();
        updateHistoryButtons();
        refreshEditedHints();
        refreshAll();
    }

    /**
     * Clears the combined list and every per-part list in RoundPool; the parts must match those
     * registered in addRoundsToPool.
     */
    public final void clearRoundsOfBody() {
        RoundPool.getInstance().clearBodyAllRound();
        RoundPool.getInstance().clearSlimRound();
        RoundPool.getInstance().clearBoobRound();
        RoundPool.getInstance().clearBellyRound();
        RoundPool.getInstance().clearStretchRound();
        RoundPool.getInstance().clearLegsRound();
        RoundPool.getInstance().clearStraightRound();
        RoundPool.getInstance().clearButtRound();
        RoundPool.getInstance().clearNeckRound();
        RoundPool.getInstance().clearArmsRound();
    }

    /**
     * Records the selected menu in the round so initSelect can return to it after undo or redo. It
     * then pushes a copy of the round, or null when none exists, which restoreStep treats as
     * clearing, tagged with the selected person. selectedMenu must be non-null whenever a round
     * exists.
     */
    public final void pushFuncStep() {
        EditRound<RoundBodyAllInfo> round = RoundPool.getInstance().findBodyAllRound(getEditId());
        if (round != null && round.editInfo != null) {
            round.editInfo.currentStepMenuId = selectedMenu.id;
        }
        EditRound<RoundBodyAllInfo> roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep<RoundBodyAllInfo> step = new FuncStep<>(FuncType.BEAUTY_BODY2, roundCopy, EditStatus.selectedBody);
        stepStack.push(step);
        updateHistoryButtons();
    }

    /**
     * Filters are pointed at id -1 until onShow or a finger lift passes the real edit id.
     */
    @Override
    public void initEditView() {
        setTouchEnabled(-1);
    }

    /**
     * Gives the straight control the zoom controller's display rect and saves the resulting
     * position; it skips when no rect is available.
     */
    public final void updateStraightRect() {
        if (straightControl != null) {
            RectF clipRect = activity.zoomController.getDisplayRect();
            if (clipRect == null) {
                return;
            }
            straightControl.setTransformRect(clipRect);
            saveStraightControlPos();
        }
    }

    /**
     * Pools a copy of the step's round, so later edits never alter the history entry. That copy
     * becomes the panel's editRound only while the panel is visible.
     */
    public final void restoreRound(EditRound<RoundBodyAllInfo> round) {
        EditRound<RoundBodyAllInfo> cloneRound = round.instanceCopy();
        addRoundsToPool(cloneRound);
        if (isViewVisible()) {
            editRound = cloneRound;
        }
    }

    /**
     * Creates a round when needed and stores a new ManualBoob through setManualBoob; the chest
     * holds a single manual entry rather than a list.
     */
    public final RoundBoobInfo.ManualBoob addManualBoob() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundBoobInfo.ManualBoob manualBoob = new RoundBoobInfo.ManualBoob();
        round.editInfo.roundBoobInfo.setManualBoob(manualBoob);
        return manualBoob;
    }

    /**
     * A step without a round deletes every part round for the edit id, clears the butt filter info
     * and drops the current round. When no round is loaded, the step's round is pooled; when one
     * with the same id is loaded, it is updated in place. A round with a different id is left
     * alone.
     */
    public final void restoreStep(FuncStep<RoundBodyAllInfo> step) {
        if (step != null && step.round != null) {
            EditRound<RoundBodyAllInfo> round = getCurrentRound(false);
            if (round == null) {
                restoreRound(step.round);
            } else if (round.id == step.round.id) {
                replaceRound(step.round);
            }
        } else {
            deleteAllRounds(getEditId());
            if (imageEditor != null) {
                imageEditor.getButtFilter().setInfo(null);
            }
            clearCurrentRound();
        }
        requestRender();
    }

    /**
     * Refreshes the detection state and person mask, and builds the manual-mode hint when no body
     * was found. When detectBody returns false, it re-applies a selection that was waiting on
     * detection.
     */
    @Override
    public void onDetectResult(boolean success) {
        super.onDetectResult(success);
        boolean isDetected = detectBody(true);
        createDefaultIdentifyView();
        if (!isDetected) {
            restoreReselect();
        }
        if (!reselect) {
            float[] personArray = DetectData.bodyData.get(getCurrentRoundId());
            if (personArray != null) {
                float personCount = personArray[0];
            }
        }
    }

    public final RoundButtInfo.ManualEffect addManualButtLift() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundButtInfo.ManualEffect manualButt = RoundButtInfo.ManualEffect.makeDefaultManualLiftEffect();
        round.editInfo.roundButtInfo.addManualEffect(manualButt);
        return manualButt;
    }

    /**
     * Pools a copy of the step's round and, when the step carries an image, restarts
     * identification on that image's path.
     */
    public final void applyStepRound(RoundStep<RoundBodyAllInfo> step) {
        if (step == null) {
            return;
        }
        EditRound<RoundBodyAllInfo> round = step.round;
        if (round != null) {
            addRoundsToPool(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            startIdentify(roundImage.path);
        }
    }

    public final RoundBellyInfo.ManualBellyInfo addManualBelly() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundBellyInfo.ManualBellyInfo manualBelly = new RoundBellyInfo.ManualBellyInfo();
        round.editInfo.roundBellyInfo.addManualInfo(manualBelly);
        return manualBelly;
    }

    /**
     * Recomputes the edited dot for every menu from the current round and notifies only the items
     * whose flag changed. Auto menus read the selected person's info, and manual menus read the
     * last manual entry. It is skipped while hidden or before the menu lists exist.
     */
    public final void refreshEditedHints() {
        if (!isViewVisible()) {
            return;
        }
        if (autoMenus == null || manualMenus == null) {
            return;
        }
        EditRound<RoundBodyAllInfo> round = getCurrentRound(false);
        for (MenuBean menuBean : autoMenus) {
            boolean lastUse = menuBean.hasEdit;
            menuBean.hasEdit = false;

            if (round != null) {
                RoundBodyAllInfo allInfo = round.editInfo;
                int id = menuBean.id;
                // Menu ids are matched as numeric literals in this method and in hasProEdits. For
                // this group, slimIndex returns 0 for any id other than the three constants it
                // names.
                if (id == 1203 || id == 1200 || id == 1201 || id == 1202) {
                    RoundSlimInfo roundSlimInfo = allInfo.roundSlimInfo;
                    if (roundSlimInfo != null) {
                        RoundSlimInfo.AutoSlim autoSlim = roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoSlim != null && !GeometryUtil.isEqual(autoSlim.getAutoIntensity()[slimIndex(menuBean.id)], 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 800) {
                    RoundBoobInfo roundBoobInfo = allInfo.roundBoobInfo;
                    if (roundBoobInfo != null) {
                        RoundBoobInfo.AutoBoob autoBoob = roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoBoob != null && !GeometryUtil.isEqual(autoBoob.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 2013) {
                    RoundButtInfo roundButtInfo = allInfo.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect effect = roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
                        if (effect != null
                                && (!GeometryUtil.isEqual(effect.leftIntensity, 0) || !GeometryUtil.isEqual(effect.rightIntensity, 0))) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 2014) {
                    RoundButtInfo roundButtInfo = allInfo.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect effect = roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
                        if (effect != null
                                && (!GeometryUtil.isEqual(effect.leftIntensity, 0) || !GeometryUtil.isEqual(effect.rightIntensity, 0))) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 600) {
                    RoundBellyInfo roundBellyInfo = allInfo.roundBellyInfo;
                    if (roundBellyInfo != null) {
                        RoundBellyInfo.AutoBellyInfo autoBellyInfo = roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
                        if (autoBellyInfo != null && !GeometryUtil.isEqual(autoBellyInfo.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 1000) {
                    RoundStretchInfo roundStretchInfo = allInfo.roundStretchInfo;
                    if (roundStretchInfo != null) {
                        RoundStretchInfo.AutoStretch autoStretch = roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoStretch != null && !GeometryUtil.isEqual(autoStretch.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 1002) {
                    RoundLegsInfo roundLegsInfo = allInfo.roundLegsInfo;
                    if (roundLegsInfo != null) {
                        RoundLegsInfo.AutoSlim legs = roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
                        if (legs != null && !GeometryUtil.isEqual(legs.autoIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 1004) {
                    RoundStraightInfo roundStraightInfo = allInfo.roundStraightInfo;
                    if (roundStraightInfo != null) {
                        RoundStraightInfo.AutoStraight autoStraight = roundStraightInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoStraight != null && !GeometryUtil.isEqual(autoStraight.autoIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 2020 || id == 2021 || id == 2022) {
                    RoundNeckInfo roundNeckInfo = allInfo.roundNeckInfo;
                    if (roundNeckInfo != null) {
                        RoundNeckInfo.AutoNeck autoNeck = roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoNeck != null && !GeometryUtil.isEqual(autoNeck.intensity[neckIndex(menuBean.id)], 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 3100) {
                    RoundArmsInfo roundArmsInfo = allInfo.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        // The all-arms dot needs the overall intensity and all four limb
                        // intensities to be non-zero, the same rule onAfterSave uses.
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.allIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.leftForearmIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.leftUpperarmIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.rightForearmIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.rightUpperarmIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 3102) {
                    RoundArmsInfo roundArmsInfo = allInfo.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.leftUpperarmIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 3101) {
                    RoundArmsInfo roundArmsInfo = allInfo.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.leftForearmIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 3104) {
                    RoundArmsInfo roundArmsInfo = allInfo.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.rightUpperarmIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                } else if (id == 3103) {
                    RoundArmsInfo roundArmsInfo = allInfo.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.rightForearmIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
            }

            if (lastUse != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(menuBean));
            }
        }
        // Manual menus are checked with separate if blocks, each against the last entry of its
        // list. Butt lift and plump look only at leftIntensity.
        for (MenuBean menuBean : manualMenus) {
            boolean lastUse = menuBean.hasEdit;
            menuBean.hasEdit = false;

            if (round != null) {
                RoundBodyAllInfo allInfo = round.editInfo;
                if (menuBean.id == 1204) {
                    RoundSlimInfo roundSlimInfo = allInfo.roundSlimInfo;
                    if (roundSlimInfo != null) {
                        RoundSlimInfo.ManualSlim manualSlim = roundSlimInfo.findLastManualInfo();
                        if (manualSlim != null && !GeometryUtil.isEqual(manualSlim.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
                if (menuBean.id == 801) {
                    RoundBoobInfo roundBoobInfo = allInfo.roundBoobInfo;
                    if (roundBoobInfo != null) {
                        RoundBoobInfo.ManualBoob manualBoob = roundBoobInfo.getManualInfo();
                        if (manualBoob != null && !GeometryUtil.isEqual(manualBoob.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
                if (menuBean.id == 601) {
                    RoundBellyInfo roundBellyInfo = allInfo.roundBellyInfo;
                    if (roundBellyInfo != null) {
                        RoundBellyInfo.ManualBellyInfo manualBellyInfo = roundBellyInfo.findLastManualInfo();
                        if (manualBellyInfo != null && !GeometryUtil.isEqual(manualBellyInfo.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
                if (menuBean.id == 2073) {
                    RoundButtInfo roundButtInfo = allInfo.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = roundButtInfo.getLastManualPlumpEffect();
                        if (manualEffect != null && !GeometryUtil.isEqual(manualEffect.leftIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
                if (menuBean.id == 2072) {
                    RoundButtInfo roundButtInfo = allInfo.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = roundButtInfo.getLastManualLiftEffect();
                        if (manualEffect != null && !GeometryUtil.isEqual(manualEffect.leftIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
                if (menuBean.id == 1001) {
                    RoundStretchInfo roundStretchInfo = allInfo.roundStretchInfo;
                    if (roundStretchInfo != null) {
                        RoundStretchInfo.ManualStretch manualStretch = roundStretchInfo.findLastManualInfo();
                        if (manualStretch != null && !GeometryUtil.isEqual(manualStretch.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
                if (menuBean.id == 1003) {
                    RoundLegsInfo roundLegsInfo = allInfo.roundLegsInfo;
                    if (roundLegsInfo != null) {
                        RoundLegsInfo.ManualSlim manualSlim = roundLegsInfo.findLastManualInfo();
                        if (manualSlim != null && !GeometryUtil.isEqual(manualSlim.intensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
                if (menuBean.id == 1005) {
                    RoundStraightInfo roundStraightInfo = allInfo.roundStraightInfo;
                    if (roundStraightInfo != null) {
                        RoundStraightInfo.ManualStraight straight = roundStraightInfo.findLastManualInfo();
                        if (straight != null && !GeometryUtil.isEqual(straight.manualIntensity, 0)) {
                            menuBean.hasEdit = true;
                        }
                    }
                }
            }

            if (lastUse != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(menuBean));
            }
        }
    }

    /**
     * A new edit session starts with empty history, and the pro flag is recomputed for it.
     */
    @Override
    public void onEditStart() {
        stepStack.clear();
        updateProFlag();
    }

    /**
     * Seeds the entry with slimControl's current position, so the control must already exist;
     * getManualSlim(true) and the waist listener both rely on that.
     */
    public final RoundSlimInfo.ManualSlim addManualSlim() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundSlimInfo.ManualSlim manualSlim = new RoundSlimInfo.ManualSlim();
        manualSlim.controlPos = slimControl.getCurrentPos();
        round.editInfo.roundSlimInfo.addManualInfo(manualSlim);
        return manualSlim;
    }

    /**
     * Sets usedPro on every pro menu that any body round uses and returns whether any is used.
     * Non-pro menus always get usedPro false. Manual menus are scanned only when no auto pro menu
     * is in use; otherwise their flags keep their earlier values.
     */
    public final boolean hasProEdits() {
        if (autoMenus == null) {
            return false;
        }

        List<RoundBodyAllInfo> allRounds = getAllBodyRounds();
        boolean anyUsed = false;

        for (MenuBean menuBean : autoMenus) {
            if (!menuBean.proBean()) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;

            for (RoundBodyAllInfo round : allRounds) {
                if (round == null) {
                    continue;
                }

                boolean used = false;
                int id = menuBean.id;
                if (id == 1203 || id == 1200 || id == 1201 || id == 1202) {
                    RoundSlimInfo roundSlimInfo = round.roundSlimInfo;
                    if (roundSlimInfo != null) {
                        RoundSlimInfo.AutoSlim autoSlim = roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoSlim != null && !GeometryUtil.isEqual(autoSlim.getAutoIntensity()[slimIndex(menuBean.id)], 0)) {
                            used = true;
                        }
                    }
                } else if (id == 800) {
                    RoundBoobInfo roundBoobInfo = round.roundBoobInfo;
                    if (roundBoobInfo != null) {
                        RoundBoobInfo.AutoBoob autoBoob = roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoBoob != null && !GeometryUtil.isEqual(autoBoob.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 2013) {
                    RoundButtInfo roundButtInfo = round.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect effect = roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
                        if (effect != null
                                && (!GeometryUtil.isEqual(effect.leftIntensity, 0) || !GeometryUtil.isEqual(effect.rightIntensity, 0))) {
                            used = true;
                        }
                    }
                } else if (id == 2014) {
                    RoundButtInfo roundButtInfo = round.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect effect = roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
                        if (effect != null
                                && (!GeometryUtil.isEqual(effect.leftIntensity, 0) || !GeometryUtil.isEqual(effect.rightIntensity, 0))) {
                            used = true;
                        }
                    }
                } else if (id == 600) {
                    RoundBellyInfo roundBellyInfo = round.roundBellyInfo;
                    if (roundBellyInfo != null) {
                        RoundBellyInfo.AutoBellyInfo autoBellyInfo = roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
                        if (autoBellyInfo != null && !GeometryUtil.isEqual(autoBellyInfo.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 1000) {
                    RoundStretchInfo roundStretchInfo = round.roundStretchInfo;
                    if (roundStretchInfo != null) {
                        RoundStretchInfo.AutoStretch autoStretch = roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoStretch != null && !GeometryUtil.isEqual(autoStretch.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 1002) {
                    RoundLegsInfo roundLegsInfo = round.roundLegsInfo;
                    if (roundLegsInfo != null) {
                        RoundLegsInfo.AutoSlim autoLegs = roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoLegs != null && !GeometryUtil.isEqual(autoLegs.autoIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 1004) {
                    RoundStraightInfo roundStraightInfo = round.roundStraightInfo;
                    if (roundStraightInfo != null) {
                        RoundStraightInfo.AutoStraight autoStraight = roundStraightInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoStraight != null && !GeometryUtil.isEqual(autoStraight.autoIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 2020 || id == 2021 || id == 2022) {
                    RoundNeckInfo roundNeckInfo = round.roundNeckInfo;
                    if (roundNeckInfo != null) {
                        RoundNeckInfo.AutoNeck autoNeck = roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
                        if (autoNeck != null && !GeometryUtil.isEqual(autoNeck.intensity[neckIndex(menuBean.id)], 0)) {
                            used = true;
                        }
                    }
                } else if (id == 3100) {
                    RoundArmsInfo roundArmsInfo = round.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.allIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.leftForearmIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.leftUpperarmIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.rightForearmIntensity, 0)
                                && !GeometryUtil.isEqual(armsInfo.rightUpperarmIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 3102) {
                    RoundArmsInfo roundArmsInfo = round.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.leftUpperarmIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 3101) {
                    RoundArmsInfo roundArmsInfo = round.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.leftForearmIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 3104) {
                    RoundArmsInfo roundArmsInfo = round.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.rightUpperarmIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (id == 3103) {
                    RoundArmsInfo roundArmsInfo = round.roundArmsInfo;
                    if (roundArmsInfo != null) {
                        RoundArmsInfo.AutoArmsInfo armsInfo = roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                        if (armsInfo != null && !GeometryUtil.isEqual(armsInfo.rightForearmIntensity, 0)) {
                            used = true;
                        }
                    }
                }
                // One round using the menu is enough; the remaining rounds are not checked for
                // that menu.
                if (used) {
                    menuBean.usedPro = true;
                    break;
                }
            }

            if (menuBean.usedPro) {
                anyUsed = true;
            }
        }

        if (anyUsed) {
            return true;
        }

        for (MenuBean menuBean : manualMenus) {
            if (!menuBean.proBean()) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;

            for (RoundBodyAllInfo round : allRounds) {
                boolean used = false;
                if (menuBean.id == 1204) {
                    RoundSlimInfo roundSlimInfo = round.roundSlimInfo;
                    if (roundSlimInfo != null) {
                        RoundSlimInfo.ManualSlim manualSlim = roundSlimInfo.findLastManualInfo();
                        if (manualSlim != null && !GeometryUtil.isEqual(manualSlim.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (menuBean.id == 801) {
                    RoundBoobInfo roundBoobInfo = round.roundBoobInfo;
                    if (roundBoobInfo != null) {
                        RoundBoobInfo.ManualBoob manualBoob = roundBoobInfo.getManualInfo();
                        if (manualBoob != null && !GeometryUtil.isEqual(manualBoob.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (menuBean.id == 601) {
                    RoundBellyInfo roundBellyInfo = round.roundBellyInfo;
                    if (roundBellyInfo != null) {
                        RoundBellyInfo.ManualBellyInfo manualBellyInfo = roundBellyInfo.findLastManualInfo();
                        if (manualBellyInfo != null && !GeometryUtil.isEqual(manualBellyInfo.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (menuBean.id == 2073) {
                    RoundButtInfo roundButtInfo = round.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = roundButtInfo.getLastManualPlumpEffect();
                        if (manualEffect != null && !GeometryUtil.isEqual(manualEffect.leftIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (menuBean.id == 2072) {
                    RoundButtInfo roundButtInfo = round.roundButtInfo;
                    if (roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = roundButtInfo.getLastManualLiftEffect();
                        if (manualEffect != null && !GeometryUtil.isEqual(manualEffect.leftIntensity, 0)) {
                            used = true;
                        }
                    }
                } else if (menuBean.id == 1001) {
                    RoundStretchInfo roundStretchInfo = round.roundStretchInfo;
                    if (roundStretchInfo != null) {
                        RoundStretchInfo.ManualStretch manualStretch = roundStretchInfo.findLastManualInfo();
                        if (manualStretch != null && !GeometryUtil.isEqual(manualStretch.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (menuBean.id == 1003) {
                    RoundLegsInfo roundLegsInfo = round.roundLegsInfo;
                    if (roundLegsInfo != null) {
                        RoundLegsInfo.ManualSlim manualSlim = roundLegsInfo.findLastManualInfo();
                        if (manualSlim != null && !GeometryUtil.isEqual(manualSlim.intensity, 0)) {
                            used = true;
                        }
                    }
                } else if (menuBean.id == 1005) {
                    RoundStraightInfo roundStraightInfo = round.roundStraightInfo;
                    if (roundStraightInfo != null) {
                        RoundStraightInfo.ManualStraight manualStraight = roundStraightInfo.findLastManualInfo();
                        if (manualStraight != null && !GeometryUtil.isEqual(manualStraight.manualIntensity, 0)) {
                            used = true;
                        }
                    }
                }

                if (used) {
                    menuBean.usedPro = true;
                    break;
                }
            }

            if (menuBean.usedPro) {
                anyUsed = true;
            }
        }

        return anyUsed;
    }

    /**
     * Finishing also clears the history and refreshes the pro flag, so undo does not cross
     * sessions.
     */
    @Override
    public void onEditFinish() {
        stepStack.clear();
        updateProFlag();
    }

    /**
     * Seeds the legs entry from slimLegsControl's current position, so that control must exist.
     */
    public final RoundLegsInfo.ManualSlim addManualLegs() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundLegsInfo.ManualSlim manualSlim = new RoundLegsInfo.ManualSlim();
        manualSlim.controlPos = slimLegsControl.getCurrentPos();
        round.editInfo.roundLegsInfo.addManualInfo(manualSlim);
        return manualSlim;
    }

    /**
     * Loads the list for the current mode and reselects its remembered position, or 0 when none is
     * stored. The second call re-runs the selection so the bar and the overlay follow.
     */
    public final void refreshMenuData() {
        if (menuAdapter == null) {
            return;
        }
        if (mode == AUTO) {
            menuAdapter.setData(autoMenus);
        } else {
            menuAdapter.setData(manualMenus);
        }

        Integer selectPosition = selectPositions.get(mode);
        menuAdapter.changeSelectPosition(selectPosition != null ? selectPosition : 0);
        menuAdapter.callSelectPosition(selectPosition != null ? selectPosition : 0);
    }

    /**
     * Seeds the entry from straightControl's current position, so that control must exist.
     */
    public final RoundStraightInfo.ManualStraight addManualStraight() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundStraightInfo.ManualStraight manualStraight = new RoundStraightInfo.ManualStraight();
        manualStraight.controlPos = straightControl.getCurrentPos();
        round.editInfo.roundStraightInfo.addManualInfo(manualStraight);
        return manualStraight;
    }

    /**
     * Releases the body filters on the editor's GL thread; it does nothing without an editor.
     */
    public final void scheduleCleanup() {
        if (imageEditor != null) {
            imageEditor.runOnGlThread(() -> releaseFilters());
        }
    }

    /**
     * Maps each auto and manual menu of the same feature to one tutorial; menus not listed, or no
     * selection, give null.
     */
    @Override
    public Tutorials getTutorial() {
        if (selectedMenu == null) {
            return null;
        }
        switch (selectedMenu.id) {
            case MenuConst.MENU_AUTO_SLIM1:
            case MenuConst.MENU_AUTO_SLIM2:
            case MenuConst.MENU_AUTO_SLIM3:
            case MenuConst.MENU_AUTO_SLIM:
            case MenuConst.MENU_MANUAL_SLIM:
                return Tutorials.WAIST;
            case MenuConst.MENU_CHEST_AUTO:
            case MenuConst.MENU_CHEST_MANUAL:
                return Tutorials.BOOB;
            case MenuConst.MENU_BELLY_AUTO:
            case MenuConst.MENU_BELLY_MANUAL:
                return Tutorials.BELLY;
            case MenuConst.MENU_LEGS_AUTO_STRETCH:
            case MenuConst.MENU_LEGS_MANUAL_STRETCH:
                return Tutorials.LONGER;
            case MenuConst.MENU_LEGS_AUTO_SLIM:
            case MenuConst.MENU_LEGS_MANUAL_SLIM:
                return Tutorials.LEGS;
            case MenuConst.MENU_LEGS_AUTO_STRAIGHT:
            case MenuConst.MENU_LEGS_MANUAL_STRAIGHT:
                return Tutorials.STRAIGHT;
            case MenuConst.MENU_BUTT_LIFT:
            case MenuConst.MENU_BUTT_LIFT_MANUAL:
                return Tutorials.HIP;
            case MenuConst.MENU_BUTT_PLUMP:
            case MenuConst.MENU_BUTT_PLUMP_MANUAL:
                return Tutorials.PLUMP;
            case MenuConst.MENU_NECK_AUTO:
            case MenuConst.MENU_SHOULDER_AUTO:
            case MenuConst.MENU_BROAD_AUTO:
                return Tutorials.SHOULDER;
            case MenuConst.MENU_ARMS_ALL:
            case MenuConst.MENU_ARMS_FORE_LEFT:
            case MenuConst.MENU_ARMS_UPPER_LEFT:
            case MenuConst.MENU_ARMS_FORE_RIGHT:
            case MenuConst.MENU_ARMS_UPPER_RIGHT:
                return Tutorials.ARMS;
            default:
                return null;
        }
    }

    /**
     * The new stretch takes its distances from the current line positions through
     * fillStretchDistances, so tallerControl must exist.
     */
    public final RoundStretchInfo.ManualStretch addManualStretch() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundStretchInfo.ManualStretch manualStretch = new RoundStretchInfo.ManualStretch(round.id);
        fillStretchDistances(manualStretch);
        round.editInfo.roundStretchInfo.addManualInfo(manualStretch);
        return manualStretch;
    }

    /**
     * Binds the waist control to the last ManualSlim while the panel is visible. An entry without
     * a position adopts the control's original position, and a copy is handed to the control.
     * Otherwise the tag is cleared and the original position restored, so saveSlimControlPos
     * writes nothing.
     */
    public final void syncSlimControl() {
        if (slimControl == null) {
            return;
        }
        RoundSlimInfo.ManualSlim manualInfo = getManualSlim(false);
        if (manualInfo != null && isViewVisible()) {
            SlimControlPos controlPos = manualInfo.controlPos;
            if (controlPos == null) {
                controlPos = slimControl.getOriginalPos();
                manualInfo.controlPos = controlPos;
            }

            slimControl.setControlTag(manualInfo.toString());
            slimControl.setPos(controlPos != null ? controlPos.copyInstance() : null);
            updateControlVisibility();
            return;
        }
        slimControl.setControlTag(null);
        slimControl.setPos(slimControl.getOriginalPos());
        updateControlVisibility();
    }

    /**
     * EditStatus.selectedBody is the lookup key for every auto getter, so switching people pushes
     * a step and refreshes the whole UI for that person. Negative indexes and the already selected
     * person are ignored.
     */
    @Override
    public void onRectSelected(int index) {
        if (index >= 0 && EditStatus.selectedBody != index) {
            EditStatus.selectedBody = index;
            activity.getPersonMarkView().setSelectRect(index);
            pushFuncStep();
            refreshEditedHints();
            refreshAll();
            restoreReselect();
        }
    }

    public final RoundButtInfo.ManualEffect addManualButtPlump() {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(true);
        RoundButtInfo.ManualEffect manualButt = RoundButtInfo.ManualEffect.makeDefaultManualPlumpEffect();
        round.editInfo.roundButtInfo.addManualEffect(manualButt);
        return manualButt;
    }

    /**
     * A stored ManualStraight position wins. Without one, the control falls back to the original
     * position, except when detection data exists.
     */
    public final void syncStraightControl() {
        RoundStraightInfo.ManualStraight manualInfo = getManualStraight(false);
        if (manualInfo != null && isViewVisible()) {
            StraightControlPos controlPos = manualInfo.controlPos;
            if (controlPos == null) {
                controlPos = straightControl.getOriginalPos();
                manualInfo.controlPos = controlPos;
            }

            straightControl.setPos(controlPos != null ? controlPos.copyInstance() : null);
            updateControlVisibility();
            return;
        }
        // The first array element is dropped, and points 11 to 16 of the selected person are
        // mapped through the inverse display matrix into the control's right and left upper,
        // middle and lower joints.
        float[] personArray = DetectData.bodyData.get(getCurrentRoundId());
        boolean success = personArray != null && personArray[0] > 0;
        if (success) {
            float[] nativeArray = new float[personArray.length - 1];
            System.arraycopy(personArray, 1, nativeArray, 0, nativeArray.length);

            Size size = imageEditor.getImageSize();

            Matrix mInverseMatrix = activity.zoomController.getInverseMatrix();

            PointF rightUpper = mapBodyPoint(mInverseMatrix, size, nativeArray, EditStatus.selectedBody, 12);
            PointF leftUpper = mapBodyPoint(mInverseMatrix, size, nativeArray, EditStatus.selectedBody, 11);

            PointF rightMiddle = mapBodyPoint(mInverseMatrix, size, nativeArray, EditStatus.selectedBody, 14);
            PointF leftMiddle = mapBodyPoint(mInverseMatrix, size, nativeArray, EditStatus.selectedBody, 13);

            PointF rightLower = mapBodyPoint(mInverseMatrix, size, nativeArray, EditStatus.selectedBody, 16);
            PointF leftLower = mapBodyPoint(mInverseMatrix, size, nativeArray, EditStatus.selectedBody, 15);

            straightControl.setJointPositions(rightUpper, rightMiddle, rightLower, leftUpper, leftMiddle, leftLower);

            updateControlVisibility();
            return;
        }
        straightControl.setPos(straightControl.getOriginalPos());
        updateControlVisibility();
    }

    /**
     * Deletes the combined round and every per-part round with this id; the parts must match those
     * registered in addRoundsToPool.
     */
    public final void deleteAllRounds(int roundId) {
        RoundPool.getInstance().deleteBodyAllRound(roundId);
        RoundPool.getInstance().deleteSlimRound(roundId);
        RoundPool.getInstance().deleteBoobRound(roundId);
        RoundPool.getInstance().deleteBellyRound(roundId);
        RoundPool.getInstance().deleteStretchRound(roundId);
        RoundPool.getInstance().deleteLegsRound(roundId);
        RoundPool.getInstance().deleteStraightRound(roundId);
        RoundPool.getInstance().deleteButtRound(roundId);
        RoundPool.getInstance().deleteNeckRound(roundId);
        RoundPool.getInstance().deleteArmsRound(roundId);
    }

    /**
     * With a stored stretch while the panel is visible, the lines are placed by applyStretchPos;
     * otherwise they return to the original position. tallerControl must exist.
     */
    public final void syncTallerControl() {
        RoundStretchInfo.ManualStretch manualInfo = getManualStretch(false);
        if (manualInfo != null && isViewVisible()) {
            applyStretchPos();
            updateControlVisibility();
            return;
        }
        updateControlVisibility();
        tallerControl.setPos(tallerControl.getOriginalPos());
    }

    /**
     * Each control is removed and nulled, so the show methods rebuild it with fresh sizes the next
     * time its menu is chosen.
     */
    public final void removeControlViews() {
        if (slimControl != null) {
            getContainer().removeView(slimControl);
            slimControl = null;
        }

        if (circleControl != null) {
            getContainer().removeView(circleControl);
            circleControl = null;
        }

        if (breastControl != null) {
            getContainer().removeView(breastControl);
            breastControl = null;
        }

        if (tallerControl != null) {
            getContainer().removeView(tallerControl);
            tallerControl = null;
        }

        if (slimLegsControl != null) {
            getContainer().removeView(slimLegsControl);
            slimLegsControl = null;
        }

        if (straightControl != null) {
            getContainer().removeView(straightControl);
            straightControl = null;
        }

        if (buttControl != null) {
            getContainer().removeView(buttControl);
            buttControl = null;
        }
    }

    /**
     * Mode 0 matches neither AUTO nor MANUAL, so the next switch call always runs fully. The
     * remembered positions are dropped and the list jumps to the start.
     */
    public final void resetMenuState() {
        mode = 0;
        selectPositions.clear();

        menuRecycler.smartShowQuickly(0);
    }

    public void setEditMode(int mode) {
        this.mode = mode;
    }

    /**
     * New rounds are pooled at once, so the part rounds exist before any slider writes into them.
     */
    @Override
    public EditRound<RoundBodyAllInfo> createRound(int roundId) {
        EditRound<RoundBodyAllInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBodyAllInfo(round.id);
        addRoundsToPool(round);
        return round;
    }

    /**
     * The auto getters share a pattern: look up the info for EditStatus.selectedBody and, with
     * autoCreate, add one tagged with that index. With autoCreate false nothing is created, and
     * null means the person has no edit in that part yet.
     */
    public final RoundArmsInfo.AutoArmsInfo getArmsInfo(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundArmsInfo == null) {
            return null;
        }
        RoundArmsInfo.AutoArmsInfo info = round.editInfo.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
        if (info == null && autoCreate) {
            info = new RoundArmsInfo.AutoArmsInfo();
            info.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundArmsInfo.addArmsInfo(info);
        }
        return info;
    }

    /**
     * Exactly one bar takes the given visibility; the other is always made INVISIBLE.
     */
    public final void setSeekBarVisibility(int visibility) {
        if (usesPrimarySeekBar()) {
            seekBar.setVisibility(visibility);
            secondSeekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            secondSeekBar.setVisibility(visibility);
        }
    }

    /**
     * Auto belly entry for the selected person, following the same lookup-or-create pattern as
     * getArmsInfo.
     */
    public final RoundBellyInfo.AutoBellyInfo getAutoBelly(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundBellyInfo == null) {
            return null;
        }
        RoundBellyInfo.AutoBellyInfo autoBellyInfo = round.editInfo.roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
        if (autoBellyInfo == null && autoCreate) {
            autoBellyInfo = new RoundBellyInfo.AutoBellyInfo();
            autoBellyInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundBellyInfo.addBellyInfo(autoBellyInfo);
        }
        return autoBellyInfo;
    }

    /**
     * Refreshes the detection state without redrawing the mask, then reloads the auto list. If
     * detection data is still missing, detection is started.
     */
    public void switchToAuto() {
        if (mode == AUTO) {
            return;
        }
        mode = AUTO;

        detectBody(false);
        refreshMenuData();
        if (mode == AUTO && !detected) {
            detectDefault();
        }
    }

    /**
     * Selecting a round id here removes every part round stored under it.
     */
    @Override
    public void onSelectRound(int roundId) {
        deleteAllRounds(roundId);
    }

    public final RoundBoobInfo.AutoBoob getAutoBoob(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundBoobInfo == null) {
            return null;
        }
        RoundBoobInfo.AutoBoob boob = round.editInfo.roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
        if (boob == null && autoCreate) {
            boob = new RoundBoobInfo.AutoBoob();
            boob.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundBoobInfo.addAutoBoobInfo(boob);
        }
        return boob;
    }

    /**
     * Hides the mode toggle and the identify hint, loads the manual list, prepares the overlay for
     * the restored selection, and shows the manual tip once, sharing its flag with onShow.
     */
    public void switchToManual() {
        if (mode == MANUAL) {
            return;
        }
        mode = MANUAL;

        modeToggle.setVisibility(View.INVISIBLE);
        dismissHighlight();

        refreshMenuData();
        showControlView();

        if (!UserDataStore.isBodyManualToastShown()) {
            UserDataStore.setBodyManualToastShown();
            activity.showTip(getString(R.string.beauty_body_manual_toast), 2000L);
        }
    }

    public final RoundLegsInfo.AutoSlim getAutoLegs(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundStretchInfo == null) {
            return null;
        }
        RoundLegsInfo.AutoSlim autoSlim = round.editInfo.roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoSlim == null && autoCreate) {
            autoSlim = new RoundLegsInfo.AutoSlim();
            autoSlim.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundLegsInfo.addAutoInfo(autoSlim);
        }
        return autoSlim;
    }

    /**
     * Applies the selection parked by menuListener: the menu, the bar and the overlay are
     * refreshed, and the adapter highlights selectIndex. It does nothing when no selection is
     * waiting.
     */
    public final void restoreReselect() {
        if (reselect) {
            selectedMenu = menuAdapter.getItem(selectIndex);
            refreshSeekBar();
            showControlView();
            menuAdapter.changeSelectPosition(selectIndex);
        }
    }

    public final RoundButtInfo.AutoEffect getAutoLift(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundButtInfo == null) {
            return null;
        }
        RoundButtInfo.AutoEffect autoEffect = round.editInfo.roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
        if (autoEffect == null && autoCreate) {
            autoEffect = new RoundButtInfo.AutoEffect();
            autoEffect.personIndex = EditStatus.selectedBody;
            round.editInfo.roundButtInfo.addAutoLiftInfo(autoEffect);
        }
        return autoEffect;
    }

    /**
     * The new step's image restarts identification, and a step without one clears the pre pass
     * texture. A null original step clears all body rounds; otherwise only the rounds under the
     * original round's id are deleted.
     */
    public final void restoreFromStep(RoundStep<RoundBodyAllInfo> oriStep, RoundStep newStep) {
        RoundStep.RoundImage roundImage;
        if (newStep != null && (roundImage = newStep.roundImage) != null) {
            startIdentify(roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (oriStep == null) {
            clearRoundsOfBody();
            return;
        }

        EditRound<RoundBodyAllInfo> round = oriStep.round;
        if (round != null) {
            deleteAllRounds(round.id);
        }
    }

    @Override
    public boolean isPreviewing() {
        return proEdit;
    }

    /**
     * Built only when detection data exists and its first element is not above 0. The hint
     * highlights the manual tab enlarged by a fifth of its height. For a tab 100 px high, space is
     * 20, so the rect runs from 20 below its top to 60 below that and extends 20 px past each
     * side.
     */
    @Override
    public IdentifyControlView createDefaultIdentifyView() {
        float[] personArray = DetectData.bodyData.get(getCurrentRoundId());
        if (personArray != null && !(personArray[0] > 0)) {

            int[] location = new int[2];
            activity.manualTab.getLocationOnScreen(location);

            float space = activity.manualTab.getHeight() * 0.2f;
            float top = location[1] + space;
            float bottom = activity.manualTab.getHeight() + top - 2 * space;
            float left = activity.manualTab.getX() - space;
            float right = activity.manualTab.getX() + activity.manualTab.getWidth() + space;
            RectF highlightRect = new RectF(left, top, right, bottom);

            IdentifyControlView view = super.createDefaultIdentifyView();
            identifyView = view;
            if (view == null) {
                return null;
            }
            String topToast = getString(R.string.image_identify_body_fail) + "\n" + getString(R.string.image_identify_face_change_manual);

            view.setTipText(topToast);
            // Bottom margin = window height minus the highlight top plus 50 dp, placing the tip
            // above the highlighted tab.
            float toTop = activity.getWindow().getDecorView().getHeight() - top + ScreenUtils.dpToPx(50.0f);

            identifyView.setIdentifyBottomMargin((int) toTop);
            new HighlightView.HighlightBuilder().rect(highlightRect).cornerRadius(ScreenUtils.dpToPx(6.0f)).addTo(identifyView);
            return identifyView;
        }
        return null;
    }

    public final RoundNeckInfo.AutoNeck getAutoNeck(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundNeckInfo == null) {
            return null;
        }
        RoundNeckInfo.AutoNeck autoNeck = round.editInfo.roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoNeck == null && autoCreate) {
            autoNeck = new RoundNeckInfo.AutoNeck();
            autoNeck.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundNeckInfo.addAutoNeckInfo(autoNeck);
        }
        return autoNeck;
    }

    /**
     * Order matters: initSelect may switch mode and set selectedMenu, which refreshSeekBar and
     * syncSlimControl then read.
     */
    public final void refreshAll() {
        initSelect();
        refreshSeekBar();
        syncSlimControl();
    }

    public final RoundButtInfo.AutoEffect getAutoPlump(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundButtInfo == null) {
            return null;
        }
        RoundButtInfo.AutoEffect autoEffect = round.editInfo.roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
        if (autoEffect == null && autoCreate) {
            autoEffect = new RoundButtInfo.AutoEffect();
            autoEffect.personIndex = EditStatus.selectedBody;
            round.editInfo.roundButtInfo.addAutoPlumpInfo(autoEffect);
        }
        return autoEffect;
    }

    /**
     * Writes a slider value into the selected person's auto info for the given menu; manual ids
     * match no case. With no info, the value is not stored.
     */
    public final void applyAutoIntensity(int menuId, float allIntensity) {
        switch (menuId) {
            case MenuConst.MENU_BELLY_AUTO: {
                RoundBellyInfo.AutoBellyInfo bellyInfo = getAutoBelly(false);
                if (bellyInfo != null) {
                    bellyInfo.intensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_CHEST_AUTO: {
                RoundBoobInfo.AutoBoob boob = getAutoBoob(false);
                if (boob != null) {
                    boob.intensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_AUTO_STRETCH: {
                RoundStretchInfo.AutoStretch autoStretch = getAutoStretch(false);
                if (autoStretch != null) {
                    autoStretch.intensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_AUTO_SLIM: {
                RoundLegsInfo.AutoSlim legs = getAutoLegs(false);
                if (legs != null) {
                    legs.autoIntensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_LEGS_AUTO_STRAIGHT: {
                RoundStraightInfo.AutoStraight autoStraight = getAutoStraight(false);
                if (autoStraight != null) {
                    autoStraight.autoIntensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_BUTT_LIFT: {
                RoundButtInfo.Effect effect = getAutoLift(false);
                if (effect != null) {
                    effect.leftIntensity = allIntensity;
                    effect.rightIntensity = allIntensity;
                    // The butt filter receives the whole butt info after each change; this expects
                    // a current round to exist.
                    imageEditor.getButtFilter().setInfo(getCurrentRound(false).editInfo.roundButtInfo);
                }
                break;
            }
            case MenuConst.MENU_BUTT_PLUMP: {
                RoundButtInfo.Effect effect = getAutoPlump(false);
                if (effect != null) {
                    effect.leftIntensity = allIntensity;
                    effect.rightIntensity = allIntensity;
                    imageEditor.getButtFilter().setInfo(getCurrentRound(false).editInfo.roundButtInfo);
                }
                break;
            }
            case MenuConst.MENU_AUTO_SLIM1:
            case MenuConst.MENU_AUTO_SLIM2:
            case MenuConst.MENU_AUTO_SLIM3:
            case MenuConst.MENU_AUTO_SLIM: {
                RoundSlimInfo.AutoSlim slim = getAutoSlim(false);
                if (slim != null) {
                    slim.getAutoIntensity()[slimIndex(selectedMenu.id)] = allIntensity;
                }
                if (slim != null) {
                    slim.setAutoMode(slimIndex(selectedMenu.id));
                }
                break;
            }
            case MenuConst.MENU_NECK_AUTO:
            case MenuConst.MENU_SHOULDER_AUTO:
            case MenuConst.MENU_BROAD_AUTO: {
                RoundNeckInfo.AutoNeck autoNeck = getAutoNeck(false);
                if (autoNeck != null) {
                    autoNeck.intensity[neckIndex(selectedMenu.id)] = allIntensity;
                }
                break;
            }
            // The all-arms slider overwrites the four limb intensities too, so the limb menus then
            // show the same value.
            case MenuConst.MENU_ARMS_ALL: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    armsInfo.allIntensity = allIntensity;
                    armsInfo.leftForearmIntensity = allIntensity;
                    armsInfo.leftUpperarmIntensity = allIntensity;
                    armsInfo.rightForearmIntensity = allIntensity;
                    armsInfo.rightUpperarmIntensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_FORE_LEFT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    armsInfo.leftForearmIntensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_UPPER_LEFT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    armsInfo.leftUpperarmIntensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_FORE_RIGHT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    armsInfo.rightForearmIntensity = allIntensity;
                }
                break;
            }
            case MenuConst.MENU_ARMS_UPPER_RIGHT: {
                RoundArmsInfo.AutoArmsInfo armsInfo = getArmsInfo(false);
                if (armsInfo != null) {
                    armsInfo.rightUpperarmIntensity = allIntensity;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * While a finger is down, the filters are pointed at id -1; on lift they return to the edit
     * id. Each event also requests a render and reapplies overlay visibility.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setTouchEnabled(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setTouchEnabled(getEditId());
        }
        requestRender();
        updateControlVisibility();
    }

    public final RoundSlimInfo.AutoSlim getAutoSlim(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundSlimInfo == null) {
            return null;
        }
        RoundSlimInfo.AutoSlim autoSlim = round.editInfo.roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoSlim == null && autoCreate) {
            autoSlim = new RoundSlimInfo.AutoSlim();
            autoSlim.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundSlimInfo.addAutoInfo(autoSlim);
        }
        return autoSlim;
    }

    /**
     * detected becomes true whenever the first element is non-zero. The method returns true,
     * drawing the person mask when init is set, only when that element exceeds 1; otherwise the
     * mode toggle is hidden and false is returned.
     */
    public final boolean detectBody(boolean init) {
        float[] personArray = DetectData.bodyData.get(getCurrentRoundId());
        if (personArray != null && personArray[0] != 0) {
            detected = true;
        } else {
            detected = false;
        }

        boolean isFound = personArray != null && personArray[0] > 1;
        if (!isFound) {
            modeToggle.setVisibility(View.GONE);
            return false;
        }

        if (init) {
            showPersonMask(personArray, EditStatus.selectedBody);
        }
        return true;
    }

    public final RoundStraightInfo.AutoStraight getAutoStraight(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundStraightInfo == null) {
            return null;
        }
        RoundStraightInfo.AutoStraight autoStraight = round.editInfo.roundStraightInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoStraight == null && autoCreate) {
            autoStraight = new RoundStraightInfo.AutoStraight();
            autoStraight.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundStraightInfo.addAutoInfo(autoStraight);
        }
        return autoStraight;
    }

    /**
     * Points the body filters at the given edit id. The butt filter is instead enabled only for
     * ids of 0 and above, so -1 turns it off.
     */
    public final void setTouchEnabled(int editId) {
        if (imageEditor != null) {
            imageEditor.getBodyReshapeFilter().setRound(editId);
            imageEditor.getArmSlimFilter().setRoundId(editId);
            imageEditor.getBodyShapeFilter().setRoundId(editId);
            imageEditor.getButtFilter().setEnabled(editId >= 0);
            imageEditor.getBellyFilter().setBellyIndex(editId);
        }
    }

    /**
     * Auto stretch entry for the selected person; a new one is built with the current edit id.
     */
    public final RoundStretchInfo.AutoStretch getAutoStretch(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundStretchInfo == null) {
            return null;
        }
        RoundStretchInfo.AutoStretch autoStretch = round.editInfo.roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoStretch == null && autoCreate) {
            autoStretch = new RoundStretchInfo.AutoStretch(getEditId());
            autoStretch.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundStretchInfo.addAutoInfo(autoStretch);
        }
        return autoStretch;
    }

    /**
     * Updates the pooled info in place with updateInfo instead of swapping objects, so the part
     * rounds from addRoundsToPool keep pointing at live data. The round must already be in the
     * pool.
     */
    public final void replaceRound(EditRound<RoundBodyAllInfo> round) {
        EditRound<RoundBodyAllInfo> oldRound = RoundPool.getInstance().findBodyAllRound(round.id);
        oldRound.editInfo.updateInfo(round.editInfo);
        if (imageEditor != null) {
            imageEditor.getButtFilter().setInfo(oldRound.editInfo.roundButtInfo);
        }
    }

    /**
     * Tears the panel down when it is hidden. Filters return to the edit id, menu state and the
     * pro flag reset, the bars are hidden, detection is marked undone, and the overlays are
     * removed. The toggle is reset, and the filters are released on the GL thread.
     */
    @Override
    public void restoreVisibility() {
        super.restoreVisibility();

        setTouchEnabled(getEditId());
        resetMenuState();
        updateProFlag();

        secondSeekBar.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        updateControlVisibility();
        detected = false;

        removeControlViews();

        modeToggle.setSelected(false);
        modeToggle.setVisibility(View.INVISIBLE);

        scheduleCleanup();
    }

    /**
     * Lookup-or-create for the belly list; once a round exists, its editInfo is used without a
     * null check.
     */
    public final RoundBellyInfo.ManualBellyInfo getManualBelly(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundBellyInfo.ManualBellyInfo manualBellyInfo = round.editInfo.roundBellyInfo.findLastManualInfo();
        if (manualBellyInfo == null && autoCreate) {
            manualBellyInfo = addManualBelly();
        }
        return manualBellyInfo;
    }

    /**
     * Each overlay shows only while the panel is visible, its manual menu is selected and the
     * compare button is not held. The chest circle becomes INVISIBLE rather than GONE while the
     * panel is visible. It is given the stored centre, or null, on every call.
     */
    public final void updateControlVisibility() {
        if (slimControl != null) {
            boolean visible = isViewVisible()
                    && selectedMenu != null
                    && selectedMenu.id == MenuConst.MENU_MANUAL_SLIM
                    && !activity.isCompareTouched();

            slimControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (circleControl != null) {
            boolean visible = isViewVisible()
                    && selectedMenu != null
                    && selectedMenu.id == MenuConst.MENU_CHEST_MANUAL
                    && !activity.isCompareTouched();

            circleControl.setVisibility(visible ? View.VISIBLE : (isViewVisible() ? View.INVISIBLE : View.GONE));

            RoundBoobInfo.ManualBoob manualInfo = getManualBoob(false);
            circleControl.setCircleP(manualInfo == null ? null : manualInfo.centerPos);
        }

        if (breastControl != null) {
            boolean visible = isViewVisible()
                    && selectedMenu != null
                    && selectedMenu.id == MenuConst.MENU_BELLY_MANUAL
                    && !activity.isCompareTouched();

            breastControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (buttControl != null) {
            boolean visible = isViewVisible()
                    && selectedMenu != null
                    && (selectedMenu.id == MenuConst.MENU_BUTT_LIFT_MANUAL || selectedMenu.id == MenuConst.MENU_BUTT_PLUMP_MANUAL)
                    && !activity.isCompareTouched();

            buttControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (tallerControl != null) {
            boolean visible = isViewVisible()
                    && selectedMenu != null
                    && selectedMenu.id == MenuConst.MENU_LEGS_MANUAL_STRETCH
                    && !activity.isCompareTouched();

            tallerControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (slimLegsControl != null) {
            boolean visible = isViewVisible()
                    && selectedMenu != null
                    && selectedMenu.id == MenuConst.MENU_LEGS_MANUAL_SLIM
                    && !activity.isCompareTouched();
            slimLegsControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (straightControl != null) {
            boolean visible = isViewVisible()
                    && selectedMenu != null
                    && selectedMenu.id == MenuConst.MENU_LEGS_MANUAL_STRAIGHT
                    && !activity.isCompareTouched();

            straightControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the single manual chest entry and creates it through addManualBoob when autoCreate
     * is true.
     */
    public final RoundBoobInfo.ManualBoob getManualBoob(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null) {
            return null;
        }
        RoundBoobInfo.ManualBoob manualBoob = round.editInfo.roundBoobInfo.getManualInfo();
        if (manualBoob == null && autoCreate) {
            manualBoob = addManualBoob();
        }
        return manualBoob;
    }

    /**
     * Copies the butt control's centre, size and rotation into the effect; buttControl must
     * already exist.
     */
    public final void syncButtPos(RoundButtInfo.ManualEffect manualEffect) {
        Assertions.requireNonNull(buttControl);
        ButtPos buttPos = buttControl.getButtPos();
        manualEffect.centerX = buttPos.centerX;
        manualEffect.centerY = buttPos.centerY;
        manualEffect.width = buttPos.width;
        manualEffect.height = buttPos.height;
        manualEffect.radian = buttPos.radian;
    }

    /**
     * Picks the lift list when manual lift is selected and the plump list for any other menu, so
     * selectedMenu must be non-null. Creating appends a default effect of the matching kind.
     */
    public final RoundButtInfo.ManualEffect getManualButt(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = getCurrentRound(autoCreate);
        if (round == null || round.editInfo == null) {
            return null;
        }
        RoundButtInfo.ManualEffect manualEffect;
        if (selectedMenu.id == MenuConst.MENU_BUTT_LIFT_MANUAL) {
            manualEffect = round.editInfo.roundButtInfo.getLastManualLiftEffect();
            if (manualEffect == null && autoCreate) {
                manualEffect = addManualButtLift();
            }
        } else {
            manualEffect = round.editInfo.roundButtInfo.getLastManualPlumpEffect();
            if (manualEffect == null && autoCreate) {
                manualEffect = addManualButtPlump();
            }
        }
        return manualEffect;
    }

    /**
     * The centre is normalized by the view size and the radius by the control width. Example:
     * centre (540, 800) in a 1080x1600 view gives 0.5 and 0.5, and radius 108 on a 1080-wide
     * control gives 0.1. breastControl must exist.
     */
    public final void syncBellyPos(RoundBellyInfo.ManualBellyInfo manualBelly) {
        if (manualBelly == null) {
            return;
        }
        BoobsEditInfo.BreastPos currentImagePos = breastControl.getCurrentImagePos();
        manualBelly.breastPos = currentImagePos;
        manualBelly.centerX = currentImagePos.getCenterX() / activity.zoomController.viewWidth;
        manualBelly.centerY = currentImagePos.getCenterY() / activity.zoomController.viewHeight;
        manualBelly.radius = currentImagePos.getRadius() / breastControl.getSizeWidth();
    }

    // 美颈1,2,3对应的序号
    public final int neckIndex(int menuId) {
        if (menuId == MenuConst.MENU_SHOULDER_AUTO) {
            return 1;
        }
        if (menuId == MenuConst.MENU_BROAD_AUTO) {
            return 2;
        }
        return 0;
    }

    /**
     * Maps intensity to a height scale: -1 gives 0.5, 0 gives 1, and 1 gives 1.5.
     * computeStretchIntensity divides by the same 0.5 to map back.
     */
    public final float scaleFactor(float intensity) {
        return intensity * 0.5f + 1.0f;
    }

    public final void checkShowGuide() {
    }

    @Override
    public int getFuncType() {
        return FuncType.BEAUTY_BODY2;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_beauty_body_panel2;
    }

    /**
     * Slot in AutoSlim's intensity array for each auto slim menu: SLIM1 gives 2, SLIM3 gives 3,
     * SLIM gives 1, and every other id gives 0.
     */
    public final int slimIndex(int menuId) {
        switch (menuId) {
            case MenuConst.MENU_AUTO_SLIM1:
                return 2;
            case MenuConst.MENU_AUTO_SLIM3:
                return 3;
            case MenuConst.MENU_AUTO_SLIM:
                return 1;
            default:
                return 0;
        }
    }
}
