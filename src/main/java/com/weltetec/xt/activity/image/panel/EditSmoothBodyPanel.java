/*
 * Runs the body smooth-and-even edit in two modes: auto mode applies an intensity to the whole
 * image, and manual mode paints masks on two full-size overlay views. Seek bar drags and mask
 * strokes write into the RoundSmoothBodyInfo of the current EditRound kept in RoundPool. Mask
 * bitmaps are turned into textures on the render thread and handed to the native helper. Each
 * committed change pushes a copied round onto projectorLayoutManager, and savedSteps holds
 * snapshots taken at mode switches that later replace that stack. onInit must run before onEnter,
 * because onEnter's resetRadius uses the adapter that initMenus builds.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import common.resource.model.feature.FeatureType;
import common.resource.model.feature.ProFeatureManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.PencilEraserMenuBean;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.core.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.render.image.editor.AcneRenderer;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSmoothBodyInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.BaseControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.MaskControlView;
import com.weltetec.xt.panel.PanelType;
import com.weltetec.xt.config.PanelConfig;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel parameterised on RoundSmoothBodyInfo. Every read or write of round data goes through
 * RoundPool's smooth-body lists, keyed by getRoundId().
 */
public class EditSmoothBodyPanel extends BaseEditPanel<RoundSmoothBodyInfo> {
    /**
     * The radius bar only affects manual brushes and is hidden in auto mode. The degree bar sets
     * the intensity of the selected menu for the current mode.
     */
    @BindView(R.id.rv_smooth_menu)
    SmartRecyclerView smoothMenuRv;
    @BindView(R.id.sb_radius)
    AdjustBubbleSeekBar radiusSb;
    @BindView(R.id.sb_degree)
    AdjustBubbleSeekBar degreeSb;

    // 自动 - 手动 菜单数据
    private List<MenuBean> autoMenus;
    private List<MenuBean> manualMenus;
    // 每个模式选中的菜单项
    private int autoSelectIndex;
    /**
     * One selection index per mode, so refreshMenus can reselect the item the user last had when
     * the adapter data is swapped.
     */
    private int manualSelectIndex;
    // 当前模式选中项
    private MenuBean selectedMenu;

    private MenuAdapter6 menuAdapter;

    /**
     * Set true by pushAutoStep and false by pushManualStep. The mode switch methods read it,
     * together with the stack pointers, to decide whether to snapshot.
     */
    private boolean manualChanged;
    /**
     * Brush-size progress for each manual menu, each value 0–100. Index 0 is menu id 3802 and
     * index 1 is id 3803. onEnter resets both to 50.
     */
    private int[] radiusProgresses = new int[]{50, 50};
    /**
     * 切换模式时保存的步骤
     */
    private StepStacker<FuncStep<RoundSmoothBodyInfo>> savedSteps = new StepStacker<>();

    /**
     * Starts false and is set false again in onReset. Each switch method returns early if the
     * panel is already in the requested mode, so it never repeats its snapshot.
     */
    private boolean autoMode;

    /**
     * Both adapter callbacks ignore fromUser, so programmatic callSelectPosition calls run the
     * full selectMenu refresh just like a tap.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> autoMenuListener = (position, data, fromUser) -> selectMenu(position, data);
    private final MenuAdapter6.MenuItemListener manualMenuListener = (position, data, fromUser) -> selectMenu(position, data);

    /**
     * The mode's index and selectedMenu must be set first, because every later step reads
     * selectedMenu through getVisibleMask or the menu id. Returns false without touching state
     * when the panel is detached or data is null.
     */
    private boolean selectMenu(int position, MenuBean data) {
        if (isDetached() || data == null) {
            return false;
        }
        if (autoMode) {
            autoSelectIndex = position;
        } else {
            manualSelectIndex = position;
        }
        this.selectedMenu = data;
        // In auto mode both masks are hidden, the whole-image preview flashes, and no brush circle
        // is shown. In manual mode the chosen mask appears, its stored radius is applied, its
        // paths flash, and the brush circle shows briefly.
        updateMaskVisibility(!autoMode);
        applyRadius();
        showMaskPath(autoMode);
        setDrawRadius(!autoMode);
        updateSeekBars();
        return true;
    }

    /**
     * Created once, lazily, in initMaskViews: one for menu id 3802 and one for 3803. Both share
     * maskControlListener.
     */
    private MaskControlView smoothMaskView;
    private MaskControlView evenMaskView;

    /**
     * 是否使用了未解锁的付费效果
     */
    private boolean proLocked;

    /**
     * One listener serves both bars and tells them apart by reference.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            if (seekBar == degreeSb) {
                // Makes sure the round and its info exist before the drag starts writing
                // intensities.
                ensureRoundInfo();
            }
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // updateSeekBars and resetRadius call setProgress, and this return keeps those
            // programmatic changes from writing back into the round.
            if (!fromUser) {
                return;
            }
            if (seekBar == radiusSb) {
                // The brush circle is shown while dragging and hidden on release by the false flag
                // below.
                setRadius(progress, true);
            } else if (seekBar == degreeSb) {
                setIntensity(progress, false);
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            if (seekBar == radiusSb) {
                setRadius(seekBar.getProgress(), false);
            } else if (seekBar == degreeSb) {
                // Intensity is written on every drag change, but a step is pushed only on release,
                // so one drag becomes one undo step.
                setIntensity(seekBar.getProgress(), true);
                pushAutoStep();
            }
        }
    };

    /**
     * Shared by both mask views. Each first-flag records whether the next onUpdate starts a new
     * stroke, which adds a MaskDrawInfo, or extends the last stroke, which replaces that entry's
     * points.
     */
    private final BaseMaskControlView.DrawControlListener maskControlListener = new BaseMaskControlView.DrawControlListener() {
        boolean smoothFirst = true;
        boolean evenFirst = true;

        @Override
        public void onPrepare() {
            // Only for the menu with id 3803, the stroke currently being drawn is shown on its
            // view during drawing.
            if (selectedMenu != null && selectedMenu.id == 3803) {
                BaseControlView view = getCurrentMask();
                if (view instanceof MaskControlView) {
                    ((MaskControlView) view).setShowCurrentPath(true);
                }
            }
            imageEditor.getMaskRenderer().onPreviewEnd();
        }

        // Only shown views record strokes. For example, the first update of a smooth stroke adds
        // one bean and clears smoothFirst, and later updates of the same stroke overwrite that
        // bean.
        @Override
        public void onUpdate() {
            if (smoothMaskView != null && smoothMaskView.isShown()) {
                updateSmoothPath(smoothFirst);
                smoothFirst = false;
            }
            if (evenMaskView != null && evenMaskView.isShown()) {
                updateEvenPath(evenFirst);
                evenFirst = false;
            }
        }

        @Override
        public void onDraw(boolean fromHelper, float[] pf) {
            // A helper-originated draw is made invisible only for menu 3803; every other draw
            // stays visible and triggers a mask save.
            boolean isEven = selectedMenu != null && selectedMenu.id == 3803;
            boolean visible = !isEven || !fromHelper;
            applyMaskDraw(fromHelper, visible, pf);
        }

        @Override
        public void onFinish() {
            // Pushes a step before the editor is told drawing ended. Resetting the flags lets the
            // next stroke add a fresh entry instead of overwriting the previous one.
            commitIfChanged();
            imageEditor.onMaskDrawEnd();

            if (smoothMaskView != null && smoothMaskView.isShown()) {
                // 这里要设置为true,后续就能准确添加path了
                smoothFirst = true;
            }
            if (evenMaskView != null && evenMaskView.isShown()) {
                evenFirst = true;
            }
        }

        @Override
        public void onStart() {
            // Creates round info so that onUpdate has a target, and hides the brush circle while
            // the user draws.
            ensureRoundInfo();
            setDrawRadius(false);
        }
    };

    /**
     * Clears the canvas, then maps rectF onto the whole canvas: points are shifted by -left,-top
     * and then scaled. For example, with a 200-wide canvas and a rect spanning x 100–200, the
     * scale is 2 and x=150 lands at (150-100)*2=100.
     */
    private final AcneRenderer.DrawCallback drawCallback = new AcneRenderer.DrawCallback() {
        @Override
        public void draw(Canvas canvas, float[] pf, RectF rectF) {
            // The first two entries of pf are read before any transform and passed unchanged to
            // drawMaskOnCanvas.
            float oldX = pf[0];
            float oldY = pf[1];
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int saveCount = canvas.save();
            canvas.scale(canvas.getWidth() / rectF.width(), canvas.getHeight() / rectF.height());
            canvas.translate(-rectF.left, -rectF.top);

            MaskControlView maskView = getVisibleMask();
            if (maskView != null) {
                maskView.drawMaskOnCanvas(canvas, oldX, oldY);
            }
            // Undoes the scale and translate so the canvas returns to its state before this call.
            canvas.restoreToCount(saveCount);
        }
    };

    public EditSmoothBodyPanel(ImageEditActivity editActivity) {
        super(editActivity, PanelType.BODY.SEGMENT);
    }

    /**
     * Snapshots the current round into savedSteps and clears manualChanged.
     */
    private void pushManualStep() {
        manualChanged = false;
        pushStep(savedSteps);
    }

    /**
     * Pushes onto the main stacker, then refreshes the undo/redo buttons and the pro state. It
     * runs on degree release, on stroke finish and on entry.
     */
    private void pushAutoStep() {
        manualChanged = true;
        pushStep(projectorLayoutManager);
        updateUndoRedo();
        updateProState(false);
    }

    /**
     * The round is copied so that later in-place edits cannot change the stored step. When there
     * is no round, the step holds a null round, which restoreStep treats as a deletion. The type
     * 46 matches getEditType.
     */
    private void pushStep(StepStacker<FuncStep<RoundSmoothBodyInfo>> stacker) {
        EditRound<RoundSmoothBodyInfo> round = RoundPool.getInstance().findSmoothBodyRound(getRoundId());
        EditRound<RoundSmoothBodyInfo> mRound = round == null ? null : round.instanceCopy();
        stacker.push(new FuncStep<>(46, mRound, EditStatus.selectedFace));
    }

    /**
     * Stores a copy in the pool. The copy becomes currentRound only in round mode.
     */
    private void addRound(EditRound<RoundSmoothBodyInfo> round) {
        EditRound<RoundSmoothBodyInfo> mRound = round.instanceCopy();
        RoundPool.getInstance().addSmoothBodyRound(mRound);
        if (isRoundMode()) {
            currentRound = mRound;
        }
    }

    /**
     * A null step or null round deletes the current round. If a round exists with the same id, its
     * info is overwritten in place; a round with a different id is left alone. If no round exists,
     * a copy is added.
     */
    private void restoreStep(FuncStep<RoundSmoothBodyInfo> funcStep) {
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteSmoothBodyRound(getRoundId());
            refreshAfterDelete();
        } else {
            EditRound<RoundSmoothBodyInfo> round = getEditRound(false);
            if (round == null) {
                addRound(funcStep.round);
            } else if (round.id == funcStep.round.id) {
                updateRoundInfo(funcStep.round);
            }
        }
    }

    /**
     * Used for redo outside round mode: it re-adds a copy of the step's round and reloads the
     * step's image when one is recorded.
     */
    private void applyRoundStep(RoundStep<RoundSmoothBodyInfo> baseRoundStep) {
        if (baseRoundStep == null) {
            return;
        }
        EditRound<RoundSmoothBodyInfo> round = baseRoundStep.round;
        if (round != null) {
            RoundPool.getInstance().addSmoothBodyRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = baseRoundStep.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Clears usedPro on every auto menu, then scans all rounds only for menus whose pro flag is
     * set. Only the even intensities count, and a manual even intensity counts only when even
     * strokes exist. usedPro is set only for the current mode. For example, in manual mode a round
     * with autoEvenIntensity 0.3 makes the method return true but leaves usedPro false.
     */
    private boolean hasSmoothEffect() {
        List<EditRound<RoundSmoothBodyInfo>> roundList = RoundPool.getInstance().getSmoothBodyEditRoundList();

        boolean evenAuto = false;
        boolean evenManual = false;
        boolean hasSmooth = false;
        for (MenuBean menuBean : autoMenus) {
            menuBean.usedPro = false;
            if (!menuBean.pro) {
                continue;
            }

            for (EditRound<RoundSmoothBodyInfo> round : roundList) {
                if (round == null || round.editInfo == null) {
                    continue;
                }

                if (round.editInfo.autoEvenIntensity > 0) {
                    if (autoMode) {
                        menuBean.usedPro = true;
                    }
                    hasSmooth = true;
                    evenAuto = true;
                }

                if (round.editInfo.manualEvenIntensity > 0) {
                    if (!round.editInfo.evenInfoBeans.isEmpty()) {
                        if (!autoMode) {
                            menuBean.usedPro = true;
                        }
                        hasSmooth = true;
                        evenManual = true;
                    }
                }

                // Stops scanning rounds once both kinds are found. The two flags are not reset
                // between menus.
                if (evenAuto && evenManual) {
                    break;
                }
            }
        }
        return hasSmooth;
    }

    /**
     * Swaps in the current mode's list and reselects its saved index. callSelectPosition fires the
     * listener, which runs selectMenu.
     */
    private void refreshMenus() {
        if (menuAdapter == null) {
            return;
        }
        int selectIndex;
        if (autoMode) {
            menuAdapter.setData(autoMenus);
            selectIndex = autoSelectIndex;
        } else {
            menuAdapter.setData(manualMenus);
            selectIndex = manualSelectIndex;
        }
        menuAdapter.changeSelectPosition(selectIndex);
        menuAdapter.callSelectPosition(selectIndex);
    }

    /**
     * Progress 50 maps to the midpoint radius, RADIUS_MIN + (RADIUS_MAX - RADIUS_MIN) * 0.5, on
     * both masks. Selecting position 0 then runs selectMenu for the first menu. menuAdapter must
     * already exist.
     */
    private void resetRadius() {
        radiusSb.setProgress(50);
        float radius = EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * 50 / 100f;
        if (smoothMaskView != null) {
            smoothMaskView.setRadius(radius);
        }
        if (evenMaskView != null) {
            evenMaskView.setRadius(radius);
        }
        menuAdapter.callSelectPosition(0);
    }

    /**
     * 显示笔刷大小预览
     */
    private void setDrawRadius(boolean b) {
        MaskControlView maskControlView = getVisibleMask();
        if (maskControlView != null) {
            maskControlView.post(() -> {
                maskControlView.setDrawRadius(b);
                if (!b) {
                    return;
                }
                // 光圈一段时间后消失
                ThreadUtils.postDelayed(() -> {
                    if (maskControlView != null) {
                        maskControlView.setDrawRadius(false);
                    }
                }, 300);
            });
        }
    }

    /**
     * 显示笔刷路径
     *
     * @param showAll 是否为自动模式（预览整张图像的效果）
     */
    private void showMaskPath(boolean showAll) {
        MaskControlView maskControlView = getVisibleMask();
        if (maskControlView != null) {
            if (showAll) {
                maskControlView.setShowPath(false);
            } else {
                maskControlView.setShowPath(true);
                maskControlView.postDelayed(() -> maskControlView.setShowPath(false), 700);
            }
        }

        if (showAll) {
            // 直接预览整张图像的效果
            RoundSmoothBodyInfo info = getRoundInfo(false);
            if (selectedMenu == null || info == null) {
                return;
            }
            if (selectedMenu.id == 3802) {
                if (GeometryUtil.isEqual(info.autoSmoothIntensity, 0)) {
                    return;
                }
                imageEditor.getNativeHelper().setSmoothPreview(true);
                ThreadUtils.postDelayed(() -> {
                    if (isDetached()) {
                        return;
                    }
                    imageEditor.getNativeHelper().setSmoothPreview(false);
                }, 700);
            } else if (selectedMenu.id == 3803) {
                if (GeometryUtil.isEqual(info.autoEvenIntensity, 0)) {
                    return;
                }
                imageEditor.getNativeHelper().setEvenPreview(true);
                ThreadUtils.postDelayed(() -> {
                    if (isDetached()) {
                        return;
                    }
                    imageEditor.getNativeHelper().setEvenPreview(false);
                }, 700);
            }
        }
    }

    /**
     * Loads the next step's image if it has one, otherwise restores the renderer. A null current
     * step clears every smooth-body round; otherwise only that step's round is deleted.
     */
    private void undoRound(RoundStep<RoundSmoothBodyInfo> roundStep, RoundStep<RoundSmoothBodyInfo> nextRoundStep) {
        if (nextRoundStep != null && nextRoundStep.roundImage != null) {
            RoundStep.RoundImage roundImage = nextRoundStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.getRenderer().restore();
        }
        if (roundStep == null) {
            RoundPool.getInstance().clearSmoothBodyRound();
        } else if (roundStep.round != null) {
            RoundPool.getInstance().deleteSmoothBodyRound(roundStep.round.id);
        }
    }

    /**
     * 保存mask图像
     */
    private void saveCurrentMask() {
        MaskControlView maskControlView = getVisibleMask();
        if (maskControlView == null) {
            return;
        }

        if (maskControlView == smoothMaskView) {
            imageEditor.runOnRender(() ->
                    imageEditor.getNativeHelper().setSmoothMask(BitmapUtil.toMaskTexture(maskControlView.getCanvasBitmap(), 0)));
        } else if (maskControlView == evenMaskView) {
            imageEditor.runOnRender(() ->
                    imageEditor.getNativeHelper().setEvenMask(BitmapUtil.toMaskTexture(maskControlView.getCanvasBitmap(), 1)));
        }
    }

    /**
     * Tells the native helper which round is active, using the id from getRoundId.
     */
    private void refreshRoundId() {
        imageEditor.getNativeHelper().setActiveRound(getRoundId());
    }

    /**
     * Copies fields into the pooled round's existing info object. It is skipped when either info
     * is missing or the id is not in the pool.
     */
    private void updateRoundInfo(EditRound<RoundSmoothBodyInfo> newRound) {
        EditRound<RoundSmoothBodyInfo> round = RoundPool.getInstance().findSmoothBodyRound(newRound.id);
        if (newRound.editInfo != null && round != null && round.editInfo != null) {
            round.editInfo.updateInfo(newRound.editInfo);
        }
    }

    /**
     * save all mask
     */
    private void saveAllMasks() {
        if (smoothMaskView != null) {
            imageEditor.runOnRender(() ->
                    imageEditor.getNativeHelper().setSmoothMask(BitmapUtil.toMaskTexture(smoothMaskView.getCanvasBitmap(), 0)));
        }
        if (evenMaskView != null) {
            imageEditor.runOnRender(() ->
                    imageEditor.getNativeHelper().setEvenMask(BitmapUtil.toMaskTexture(evenMaskView.getCanvasBitmap(), 1)));
        }
    }

    //==========调节============

    /**
     * 从当前round读取保存的数据，回显mask
     */
    private void loadMaskData() {
        if (autoMode) {
            return;
        }
        RoundSmoothBodyInfo info = getRoundInfo(true);
        if (info == null) {
            return;
        }
        List<MaskDrawInfo> smoothBeans = info.getSmoothInfoBeans();
        List<MaskDrawInfo> evenBeans = info.getEvenInfoBeans();
        if (smoothMaskView != null) {
            smoothMaskView.setMaskInfoBeanList(smoothBeans);
        }
        if (evenMaskView != null) {
            evenMaskView.setMaskInfoBeanList(evenBeans);
        }
    }

    /**
     * Manual mode only. It stores the progress for the selected menu, then sets a linear radius;
     * for example, progress 25 gives RADIUS_MIN + (RADIUS_MAX - RADIUS_MIN) * 0.25.
     * getRoundInfo(true) runs first and may create a round.
     */
    private void setRadius(int progress, boolean showRadius) {
        if (autoMode || selectedMenu == null) {
            return;
        }
        RoundSmoothBodyInfo info = getRoundInfo(true);
        if (info == null) {
            return;
        }
        BaseMaskControlView view = null;
        if (selectedMenu.id == 3802) {
            view = smoothMaskView;
            radiusProgresses[0] = progress;
        } else if (selectedMenu.id == 3803) {
            view = evenMaskView;
            radiusProgresses[1] = progress;
        }
        if (view != null) {
            float radius = EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * progress / 100f;
            view.setRadius(radius);
            view.setDrawRadius(showRadius);
        }
    }

    /**
     * On menu selection this restores that menu's stored brush size, syncs pencil or eraser from
     * the PencilEraserMenuBean, and shows the view. In auto mode no view matches, so nothing
     * changes.
     */
    private void applyRadius() {
        if (selectedMenu == null) {
            return;
        }
        BaseMaskControlView view = null;
        int progress = 50;
        if (selectedMenu.id == 3802 && !autoMode && smoothMaskView != null) {
            view = smoothMaskView;
            progress = radiusProgresses[0];
            if (selectedMenu instanceof PencilEraserMenuBean) {
                PencilEraserMenuBean menuBean = (PencilEraserMenuBean) selectedMenu;
                smoothMaskView.setPencil(menuBean.isSelectPencil());
            }
            smoothMaskView.setVisibility(View.VISIBLE);
        } else if (selectedMenu.id == 3803 && !autoMode && evenMaskView != null) {
            view = evenMaskView;
            progress = radiusProgresses[1];
            if (selectedMenu instanceof PencilEraserMenuBean) {
                PencilEraserMenuBean menuBean = (PencilEraserMenuBean) selectedMenu;
                evenMaskView.setPencil(menuBean.isSelectPencil());
            }
            evenMaskView.setVisibility(View.VISIBLE);
        }
        if (view != null) {
            float radius = EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * progress / 100f;
            view.setRadius(radius);
        }
    }

    /**
     * 设置当前模式下的磨皮强度
     */
    private void setIntensity(int progress, boolean isStop) {
        if (selectedMenu == null) {
            return;
        }
        float intensity = progress * 1f / degreeSb.getMax();
        RoundSmoothBodyInfo info = getRoundInfo(true);
        if (info == null) {
            return;
        }
        if (autoMode) {
            if (selectedMenu.id == 3802) {
                info.autoSmoothIntensity = intensity;
            } else if (selectedMenu.id == 3803) {
                info.autoEvenIntensity = intensity;
            }
        } else {
            if (selectedMenu.id == 3802) {
                info.manualSmoothIntensity = intensity;
            } else if (selectedMenu.id == 3803) {
                info.manualEvenIntensity = intensity;
            }
        }
        refreshPreview();
    }

    /**
     * 调整mask可见性
     */
    private void updateMaskVisibility(boolean showMask) {
        if (smoothMaskView != null) {
            smoothMaskView.setVisibility(View.GONE);
        }
        if (evenMaskView != null) {
            evenMaskView.setVisibility(View.GONE);
        }
        if (!showMask || selectedMenu == null) {
            return;
        }
        boolean editSmooth = selectedMenu.id == 3802;
        boolean editEvent = selectedMenu.id == 3803;
        if (editSmooth && smoothMaskView != null) {
            smoothMaskView.setVisibility(View.VISIBLE);
        }
        if (editEvent && evenMaskView != null) {
            evenMaskView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the main undo history with the savedSteps snapshots, so after a mode switch undo
     * walks between those snapshots.
     */
    private void resetStepStack() {
        projectorLayoutManager.clear();
        projectorLayoutManager.pushAll(savedSteps);
    }

    private void refreshProState() {
        updateProState(false);
    }

    /**
     * Creates the round if needed, then sets its editInfo to a fresh object: an empty info, or a
     * copy of the existing one. Any reference still held to the old info object no longer affects
     * the round.
     */
    private RoundSmoothBodyInfo ensureRoundInfo() {
        EditRound<RoundSmoothBodyInfo> editRound = getEditRound(true);
        RoundSmoothBodyInfo info = new RoundSmoothBodyInfo(editRound.id);

        RoundSmoothBodyInfo roundInfo = getRoundInfo(false);
        if (roundInfo != null) {
            info = roundInfo.instanceCopy();
        }
        editRound.editInfo = info;
        return info;
    }

    /**
     * proLocked is true only when a pro effect is in use and the user is not pro. The adapter is
     * refreshed so the usedPro flags that hasSmoothEffect just set are redrawn.
     */
    private void updateProState(boolean fromUser) {
        proLocked = hasSmoothEffect() && !VipManager.getInstance().isPro();
        activity.updateProFeature(51, proLocked);
        if (this.menuAdapter != null && isRoundMode()) {
            this.menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports each category at most once across all rounds; the params list prevents repeats.
     * Manual categories also require strokes to exist. The summary events follow from whichever
     * categories were seen.
     */
    private void reportStats() {
        EventReporter.report("bdsmth_done", "4.8.0");

        List<EditRound<RoundSmoothBodyInfo>> bodyRoundList = RoundPool.getInstance().getSmoothBodyEditRoundList();
        List<String> params = new ArrayList<>(5);
        for (EditRound<RoundSmoothBodyInfo> bodyRound : bodyRoundList) {
            if (bodyRound == null || bodyRound.editInfo == null) {
                continue;
            }
            if (!params.contains("autoSmooth") && bodyRound.editInfo.autoSmoothIntensity > 0) {
                params.add("autoSmooth");
                EventReporter.report("bdsmth_smooth_auto_done", "4.8.0");
            }
            if (!params.contains("autoEven") && bodyRound.editInfo.autoEvenIntensity > 0) {
                params.add("autoEven");
                EventReporter.report("bdsmth_even_auto_done", "4.8.0");
            }

            if (!params.contains("manualSmooth") && !bodyRound.editInfo.smoothInfoBeans.isEmpty() && bodyRound.editInfo.manualSmoothIntensity > 0) {
                params.add("manualSmooth");
                EventReporter.report("bdsmth_smooth_manual_done", "4.8.0");
            }
            if (!params.contains("manualEven") && !bodyRound.editInfo.evenInfoBeans.isEmpty() && bodyRound.editInfo.manualEvenIntensity > 0) {
                params.add("manualEven");
                EventReporter.report("bdsmth_even_manual_done", "4.8.0");
            }
        }

        if (params.contains("manualSmooth") || params.contains("manualEven")) {
            EventReporter.report("bdsmth_manual_done", "4.8.0");
        }
        if (params.contains("autoSmooth") || params.contains("autoEven")) {
            EventReporter.report("bdsmth_auto_done", "4.8.0");
        }

        if (!params.isEmpty()) {
            EventReporter.report("bdsmth_donewithedit", "4.8.0");
        }
    }

    /**
     * 磨皮模式- 自动|手动
     */
    private void updateSeekBars() {
        if (selectedMenu == null) {
            radiusSb.setProgress(0);
            degreeSb.setProgress(0);
            return;
        }

        RoundSmoothBodyInfo info = getRoundInfo(false);
        int radiusProgress = 50;
        int degreeProgress = autoMode ? 0 : 50;
        if (autoMode) {
            radiusSb.setVisibility(View.GONE);
            if (info != null) {
                if (selectedMenu.id == 3802) {
                    degreeProgress = (int) (info.autoSmoothIntensity * degreeSb.getMax());
                } else if (selectedMenu.id == 3803) {
                    degreeProgress = (int) (info.autoEvenIntensity * degreeSb.getMax());
                }
            }
        } else {
            radiusSb.setVisibility(View.VISIBLE);
            if (info != null) {
                if (selectedMenu.id == 3802) {
                    radiusProgress = radiusProgresses[0];
                    degreeProgress = (int) (info.manualSmoothIntensity * degreeSb.getMax());
                } else if (selectedMenu.id == 3803) {
                    radiusProgress = radiusProgresses[1];
                    degreeProgress = (int) (info.manualEvenIntensity * degreeSb.getMax());
                }
            }
        }
        radiusSb.setProgress(radiusProgress);
        degreeSb.setProgress(degreeProgress);
    }

    @Override
    protected void onInit() {
        super.onInit();
        initMenus();
        updateCanvasTexture();
    }

    @Override
    public void onResume() {
        if (isShown()) {
            refreshProState();
        }
    }

    @Override
    public void onStepRedo(EditStep editStep) {
        if (editStep != null && editStep.editType != 46) {
            return;
        }
        if (!isRoundMode()) {
            RoundStep<RoundSmoothBodyInfo> baseRoundStep = (RoundStep<RoundSmoothBodyInfo>) editStep;
            applyRoundStep(baseRoundStep);
            refreshProState();
            return;
        }
        FuncStep<RoundSmoothBodyInfo> step = projectorLayoutManager.next();
        restoreStep(step);
        loadMaskData();
        updateUndoRedo();
        refreshProState();
        saveAllMasks();
        updateSeekBars();
        refreshPreview();
    }

    @Override
    public void onStepUndo(EditStep curStep, EditStep nextStep) {
        if (curStep != null && curStep.editType != 46) {
            return;
        }
        if (!isRoundMode()) {
            undoRound((RoundStep<RoundSmoothBodyInfo>) curStep, (RoundStep<RoundSmoothBodyInfo>) nextStep);
            refreshProState();
            return;
        }
        FuncStep<RoundSmoothBodyInfo> step = projectorLayoutManager.prev();
        restoreStep(step);
        loadMaskData();
        updateUndoRedo();
        refreshProState();
        saveAllMasks();

        updateSeekBars();
        refreshPreview();
    }

    @Override
    public void onStepSaved(RoundStep step) {
        if (step.round != null) {
            EditRound<RoundSmoothBodyInfo> round = step.round;
            RoundPool.getInstance().addSmoothBodyRound(round.instanceCopy());
        }
        refreshProState();
    }

    @Override
    public void onSave() {
        super.onSave();
        List<EditRound<RoundSmoothBodyInfo>> bodyRoundList = RoundPool.getInstance().getSmoothBodyEditRoundList();
        if (bodyRoundList == null || bodyRoundList.size() == 0) {
            return;
        }
        EditAnalytics.logSaveStart();
        List<String> params = new ArrayList<>(5);
        for (EditRound<RoundSmoothBodyInfo> bodyRound : bodyRoundList) {
            if (bodyRound == null || bodyRound.editInfo == null) {
                continue;
            }
            if (!params.contains("autoSmooth") && bodyRound.editInfo.autoSmoothIntensity > 0) {
                params.add("autoSmooth");
                EditAnalytics.logSmoothAuto();
                EventReporter.report("savewith_bdsmth_smooth_auto", "4.8.0");
            }
            if (!params.contains("autoEven") && bodyRound.editInfo.autoEvenIntensity > 0) {
                params.add("autoEven");
                EditAnalytics.logEvenAuto();
                EventReporter.report("savewith_bdsmth_even_auto", "4.8.0");
            }

            if (!params.contains("manualSmooth") && !bodyRound.editInfo.smoothInfoBeans.isEmpty() && bodyRound.editInfo.manualSmoothIntensity > 0) {
                params.add("manualSmooth");
                EditAnalytics.logSmoothManual();
                EventReporter.report("savewith_bdsmth_smooth_manual", "4.8.0");
            }
            if (!params.contains("manualEven") && !bodyRound.editInfo.evenInfoBeans.isEmpty() && bodyRound.editInfo.manualEvenIntensity > 0) {
                params.add("manualEven");
                EditAnalytics.logEvenManual();
                EventReporter.report("savewith_bdsmth_even_manual", "4.8.0");
            }
        }

        if (params.contains("manualSmooth") || params.contains("manualEven")) {
            EventReporter.report("savewith_bdsmth_manual", "4.8.0");
        }

        if (params.contains("autoSmooth") || params.contains("autoEven")) {
            EventReporter.report("savewith_bdsmth_auto", "4.8.0");
        }

        if (!params.isEmpty()) {
            EventReporter.report("savewith_bdsmth", "4.8.0");
        }
    }

    /**
     * Snapshots the manual edits when manualChanged is set or the main stack has moved past
     * savedSteps, then rebuilds the stack from the snapshots. If SEGMENT is not available, a
     * successful check opens the segment panel and a failed one returns to manual mode.
     */
    public void switchToAutoMode() {
        if (autoMode) {
            return;
        }
        autoMode = true;
        activity.setMaskEditing(true);
        refreshMenus();
        updateSeekBars();

        // 自动保存手动编辑
        if (manualChanged || projectorLayoutManager.currentPointer() > savedSteps.currentPointer()) {
            pushManualStep();
            resetStepStack();
            updateUndoRedo();
            ToastUtils.show(activity.getString(R.string.text_manual_panel_manual_saved));
        }

        if (!ProFeatureManager.getInstance().isAvailable(FeatureType.SEGMENT)) {
            activity.checkProFeature(FeatureType.SEGMENT, () -> {
                if (isDetached()) {
                    return;
                }
                openPanel(PanelType.BODY.SEGMENT, null, true);
            }, this::switchToManualMode);
            EditAnalytics.logSegment();
        }
    }

    /**
     * 进入面板时初始化
     */
    @Override
    protected void onEnter() {
        super.onEnter();

        radiusProgresses = new int[]{50, 50};

        initMaskViews();
        clearMasks();
        pushAutoStep();
        pushManualStep();

        refreshRoundId();

        if (ProFeatureManager.getInstance().isAvailable(FeatureType.SEGMENT)) {
            openPanel(PanelType.BODY.SEGMENT, null, true);
        }

        resetRadius();
        updateUndoRedo();
        updateProState(false);
        updateCanvasTexture();

        EventReporter.report("bdsmth_enter", "4.8.0");
    }

    /**
     * Same snapshot rule as switchToAutoMode, but without the pro feature check.
     */
    public void switchToManualMode() {
        if (!autoMode) {
            return;
        }
        autoMode = false;
        activity.setMaskEditing(false);
        refreshMenus();
        updateSeekBars();

        // 自动保存自动模式的编辑结果
        if (manualChanged || projectorLayoutManager.currentPointer() > savedSteps.currentPointer()) {
            pushManualStep();
            resetStepStack();
            updateUndoRedo();
            ToastUtils.show(activity.getString(R.string.text_manual_panel_auto_saved));
        }
    }

    @Override
    protected void onPanelHide() {
        if (imageEditor != null) {
            imageEditor.getNativeHelper().setDisplayRound(-1);
        }
    }

    @Override
    public int getEditType() {
        return 46;
    }

    @Override
    protected void onBackPressed() {
        super.onBackPressed();
        projectorLayoutManager.clear();
        refreshProState();

        EventReporter.report("bdsmth_back", "4.8.0");
    }

    @Override
    protected void onConfirm() {
        super.onConfirm();
        projectorLayoutManager.clear();
        refreshProState();
        reportStats();
    }

    @Override
    public PanelConfig getPanelConfig() {
        return null;
    }

    @Override
    protected int getStubViewId() {
        return R.id.stub_smooth_body_panel;
    }

    @Override
    protected EditRound<RoundSmoothBodyInfo> createRound(int id) {
        EditRound<RoundSmoothBodyInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSmoothBodyInfo(round.id);
        RoundPool.getInstance().addSmoothBodyRound(round);
        return round;
    }

    @Override
    protected void removeRound(int id) {
        RoundPool.getInstance().deleteSmoothBodyRound(id);
    }

    @Override
    public boolean isProLocked() {
        return proLocked;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (imageEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getNativeHelper().setActiveRound(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getNativeHelper().setActiveRound(getRoundId());
        }
    }

    // ===========mask控制===========

    private MaskControlView getVisibleMask() {
        if (!autoMode && selectedMenu != null) {
            if (selectedMenu.id == 3802) {
                return smoothMaskView;
            } else if (selectedMenu.id == 3803) {
                return evenMaskView;
            }
        }
        return null;
    }

    /**
     * 获取磨皮info，可选是否创建
     *
     * @param create 是否创建
     */
    private RoundSmoothBodyInfo getRoundInfo(boolean create) {
        EditRound<RoundSmoothBodyInfo> round = getEditRound(create);
        if (round == null) {
            return null;
        }
        RoundSmoothBodyInfo info = round.editInfo;
        if (info == null && create) {
            info = ensureRoundInfo();
        }
        return info;
    }

    /**
     * Pushes a step whenever round info can be obtained or created; it does not compare against
     * the previous state.
     */
    private void commitIfChanged() {
        RoundSmoothBodyInfo info = getRoundInfo(true);
        if (info == null) {
            return;
        }
        pushAutoStep();
    }

    /**
     * Only helper draws are throttled with ClickThrottle.isTooFast(41). The preview is cleared,
     * the visible mask is saved when requested, and the drawing is queued on the native helper.
     */
    private void applyMaskDraw(boolean fromHelper, boolean visible, float[] pf) {
        if (ClickThrottle.isTooFast(41) && fromHelper) {
            // 绘制过于频繁时跳过,防止卡顿
            return;
        }
        clearPreview();
        if (visible) {
            saveCurrentMask();
        }
        imageEditor.getNativeHelper().post(() -> {
            imageEditor.getMaskRenderer().setMaskVisible(fromHelper);
            imageEditor.getMaskRenderer().drawMask(pf, activity.strategyBean.getStrategy(), drawCallback);
        });
    }

    /**
     * A first update adds a new even stroke from the view's current points and paint; later
     * updates replace the last stroke.
     */
    private void updateEvenPath(boolean first) {
        RoundSmoothBodyInfo info = getRoundInfo(true);
        if (info == null) {
            return;
        }
        BaseMaskControlView view = evenMaskView;
        if (view == null) {
            return;
        }
        if (first) {
            info.addEvenInfoBean(new MaskDrawInfo(view.getCurrentPointFList(), evenMaskView.getPaint()));
        } else {
            info.updateLastEvenInfoBeans(view.getCurrentPointFList(), evenMaskView.getPaint());
        }
    }

    /**
     * Same pattern as updateEvenPath, but for the smooth stroke list.
     */
    private void updateSmoothPath(boolean first) {
        RoundSmoothBodyInfo info = getRoundInfo(true);
        if (info == null) {
            return;
        }
        BaseMaskControlView view = smoothMaskView;
        if (view == null) {
            return;
        }

        if (first) {
            info.addSmoothInfoBean(new MaskDrawInfo(view.getCurrentPointFList(), smoothMaskView.getPaint()));
        } else {
            info.updateLastSmoothInfoBeans(view.getCurrentPointFList(), smoothMaskView.getPaint());
        }
    }

    /**
     * Only the paths drawn on the views are cleared here; the stored stroke lists in round info
     * are not touched.
     */
    private void clearMasks() {
        // 清空两个蒙版的路径
        if (smoothMaskView != null) {
            smoothMaskView.clearPaths();
        }
        if (evenMaskView != null) {
            evenMaskView.clearPaths();
        }
    }

    /**
     * 在渲染线程中按当前变换刷新mask纹理
     */
    private void updateCanvasTexture() {
        imageEditor.getNativeHelper().post(() -> BitmapUtil.refreshTexture(activity.getTransformHelper()));
    }

    /**
     * Each view is created only once. The crop rect is set from the four viewport values before
     * each view is built, and both views fill the container with the same layout params.
     */
    private void initMaskViews() {
        if (smoothMaskView == null) {
            int[] size = imageEditor.getViewportHelper().getViewport();
            activity.getTransformHelper().setCropRect(size[0], size[1], size[2], size[3]);
            smoothMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            smoothMaskView.setTransformHelper(activity.getTransformHelper());
            getContainer().addView(smoothMaskView, params);
            smoothMaskView.setMaskColor(Color.parseColor("#FF380D"));
            smoothMaskView.setOnDrawControlListener(maskControlListener);
        }

        if (evenMaskView == null) {
            int[] size = imageEditor.getViewportHelper().getViewport();
            activity.getTransformHelper().setCropRect(size[0], size[1], size[2], size[3]);
            evenMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            evenMaskView.setTransformHelper(activity.getTransformHelper());
            getContainer().addView(evenMaskView, params);
            evenMaskView.setMaskColor(Color.parseColor("#FFDA57"));
            evenMaskView.setOnDrawControlListener(maskControlListener);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        autoMode = false;
        autoSelectIndex = 0;
        manualSelectIndex = 0;
        refreshRoundId();

        updateMaskVisibility(false);

        imageEditor.runOnRender(() -> {
            imageEditor.getNativeHelper().clearTextures();
            imageEditor.getMaskRenderer().clearTextures();
            BitmapUtil.release();
        });

        if (smoothMaskView != null) {
            smoothMaskView.setMaskInfoBeanList(new ArrayList<>());
            smoothMaskView.reset();
        }
        if (evenMaskView != null) {
            evenMaskView.setMaskInfoBeanList(new ArrayList<>());
            evenMaskView.reset();
        }
    }

    /**
     * The auto and manual lists hold the same ids in the same order, so the per-mode indices
     * select matching effects. The adapter starts with the auto list, and disabling change
     * animations stops items from animating when notifyDataSetChanged redraws selection.
     */
    private void initMenus() {
        autoMenus = new ArrayList<>();
        autoMenus.add(new MenuBean(3802, getString(R.string.menu_beauty_smooth), R.drawable.xt_selector_menu_smooth, "smooth"));
        autoMenus.add(new MenuBean(3803, getString(R.string.menu_beauty_even), R.drawable.xt_selector_menu_event, true, "even"));

        manualMenus = new ArrayList<>();
        manualMenus.add(new PencilEraserMenuBean(3802, getString(R.string.menu_beauty_smooth), R.drawable.xt_selector_menu_smooth,
                R.drawable.xt_selector_manual_smooth_menu, R.drawable.xt_selector_manual_beauty_eraser, false, "smooth"));
        manualMenus.add(new PencilEraserMenuBean(3803, getString(R.string.menu_beauty_even), R.drawable.xt_selector_menu_event,
                R.drawable.xt_selector_manual_even_menu, R.drawable.xt_selector_manual_beauty_eraser, true, "even"));

        menuAdapter = new MenuAdapter6();
        menuAdapter.setData(autoMenus);
        menuAdapter.setAutoCenter(true);
        menuAdapter.setEnableSelect(true);
        menuAdapter.setSelectListener(autoMenuListener);
        menuAdapter.setItemListener(manualMenuListener);
        smoothMenuRv.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        smoothMenuRv.setAdapter(menuAdapter);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) smoothMenuRv.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        radiusSb.setSeekBarListener(seekBarListener);
        degreeSb.setSeekBarListener(seekBarListener);
    }

    /**
     * Enables the activity's undo and redo buttons from the panel's own stacker, not a global
     * history.
     */
    private void updateUndoRedo() {
        activity.updateUndoRedoState(projectorLayoutManager.hasPrev(),
                projectorLayoutManager.hasNext());
    }

    /**
     * Unlike getVisibleMask, this ignores the mode and returns a view whenever a known menu is
     * selected.
     */
    private BaseControlView getCurrentMask() {
        if (selectedMenu == null) {
            return null;
        }
        if (selectedMenu.id == 3802) {
            return smoothMaskView;
        } else if (selectedMenu.id == 3803) {
            return evenMaskView;
        }
        return null;
    }
}
