/*
 * Runs the blur editing panel, where the user blurs the image in one of three modes: automatic
 * portrait blur, hand-painted mask (brush or eraser), or a movable blur shape. The bottom menu
 * item stored in selectedMenu picks the mode. That choice decides which seek bar fields are
 * written and which undo stack is used: the inherited paintSteps or the local shapeSteps. Each
 * round's RoundBlurInfo lives in the RoundPool singleton. Undo entries are FuncStep snapshots
 * built from instanceCopy of the pooled round. onEnter creates the mask and shape control views
 * and onExit removes them, so layout and drawing code only works between those two calls.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import core.image.model.kit.FeatureType;
import core.image.model.kit.ProFeatureManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.BlurShape;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.manager.config.BlurShapeRepository;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.render.image.editor.DrawHelper;
import com.weltetec.xt.render.image.editor.ImageEditor;
import app.dialog.ConfirmDialog;
import app.util.ThreadUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.info.PanelInfo;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBlurInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.prefs.TipPrefs;
import app.ui.adapter.AttachableMenuAdapter;
import com.weltetec.xt.adapter.BlurShapeAdapter;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.BlurShapeControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.BlurMaskControlView;
import app.view.BubbleTextFormatter;
import com.weltetec.xt.feature.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class EditBlurPanel extends BaseEditPanel<RoundBlurInfo> {
    @BindView(R.id.sb_01)
    AdjustBubbleSeekBar blurSb;
    @BindView(R.id.sb_02)
    AdjustBubbleSeekBar featheredSb;
    @BindView(R.id.sb_03)
    AdjustBubbleSeekBar manualSb;
    @BindView(R.id.tv_01)
    TextView tvBlur;
    @BindView(R.id.tv_02)
    TextView tvFeather;
    @BindView(R.id.tv_03)
    TextView tvManual;
    @BindView(R.id.rv_shapes)
    SmartRecyclerView shapesRv;
    /**
     * Not bound from the panel layout: initViews takes it from the activity. Because that view
     * belongs to the activity, onEnter puts this panel's layout manager and adapter back on it
     * each time.
     */
    SmartRecyclerView bottomMenuRv;

    /**
     * Undo stack for shape mode only. Paint and auto edits go to the inherited paintSteps, and
     * onUndo and onRedo pick a stack by isShapeMode.
     */
    protected final StepStacker<FuncStep<RoundBlurInfo>> shapeSteps = new StepStacker<>();

    private BlurShapeAdapter shapeAdapter;
    private BlurMaskControlView maskControlView;
    private BlurShapeControlView shapeControlView;

    /**
     * The menu item last clicked. While it is null, isShapeMode is false, so undo, redo and the
     * seek bars all act in paint mode.
     */
    private MenuBean selectedMenu;
    private AttachableMenuAdapter menuAdapter;
    private LinearLayoutManager menuLayoutManager;
    /**
     * A token for showMaskTemporarily. Each call increments it, and a delayed hide only runs if no
     * newer call has happened since.
     */
    private int pendingTaskId;
    /**
     * Set on each onEnter and consumed by resetShapeSelection, so the shape list resets its
     * selection once per panel entry, not on every return to shape mode.
     */
    private boolean needResetShape;

    public EditBlurPanel(ImageEditActivity owner) {
        super(owner, PanelType.BODY.SEGMENT);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // This must be assigned before initSeekBars, because initSeekBars calls initMenus, which
        // configures this recycler view.
        bottomMenuRv = activity.rlBottomMenu;
        initSeekBars();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_blur_panel;
    }

    @Override
    public int getEditType() {
        // The same value is passed to each FuncStep created here. onUndo and onRedo compare
        // incoming steps against it to ignore steps from other edit types.
        return 30;
    }

    @Override
    public PanelInfo getPanelInfo() {
        return null;
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // Order matters here. The render round is synced first, then a baseline paint snapshot is
        // pushed so the first paint edit has a state to undo to. That snapshot holds a null round
        // when the pool has none yet.
        syncRoundToRender();
        pushPaintStep();
        if (menuLayoutManager != null) {
            bottomMenuRv.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            bottomMenuRv.setAdapter(menuAdapter);
        }

        // Both control views are rebuilt on every entry. layoutForPaintMode, layoutForShapeMode
        // and the stroke code dereference them without null checks.
        initMaskControl();
        initShapeControl();
        showTutorialDialog();

        selectPaintMenu();
        // Arms resetShapeSelection so the first shape-mode entry of this visit clears the previous
        // selection.
        needResetShape = true;
        EventReporter.report("blur_enter", "3.3.0");
    }

    @Override
    protected void onExit() {
        super.onExit();
        // The render round id is synced again before teardown. The control views are then removed
        // and the mask helper released, so nothing draws into views that onEnter will recreate.
        syncRoundToRender();
        removeMaskControl();
        removeShapeControl();
        stopMaskRender();
    }

    @Override
    protected void resetBrushCursor() {
        if (imageEditor != null) {
            imageEditor.getMaskHelper().setSelectedRoundId(-1);
        }
    }

    @Override
    protected boolean canUndo() {
        // Pointer 0 holds the baseline that enterShapeMode pushes, so shape mode only counts as
        // undoable once at least one more shape step exists.
        return super.canUndo() || shapeSteps.currentPointer() > 0;
    }

    @Override
    protected void onClearHistory() {
        // Both stacks are emptied because history for this panel is being discarded. The rounds in
        // RoundPool are not touched here.
        paintSteps.clear();
        shapeSteps.clear();
        EventReporter.report("blur_back", "3.3.0");
    }

    @Override
    protected void onDone() {
        // The stacks can be cleared before tracking because trackDoneEvents reads only RoundPool,
        // not the step stacks.
        paintSteps.clear();
        shapeSteps.clear();

        trackDoneEvents();
    }

    @Override
    public void onMaskTouch(MotionEvent e) {
        if (imageEditor == null) {
            return;
        }
        // While a finger is down, the render round id is set to -1. On release it returns to the
        // current edit round. Other actions, such as moves, leave it as is.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getMaskHelper().setRenderRoundId(-1);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getMaskHelper().setRenderRoundId(getEditRoundId());
        }
    }

    @Override
    protected void onSave() {
        // Nothing is reported or saved when hasChanges is false.
        if (!hasChanges()) {
            return;
        }

        // Each category is reported at most once per save, however many rounds use it. The else-if
        // chain puts a round in only one category: a round with usePortrait and a blurShape counts
        // only as auto. The manual branch adds both MENU_RIGHT and MENU_MIDDLE on the first round
        // that has draw infos. So the eraser and paint save events come only from that round's
        // useEraser and usePaint flags.
        Set<Integer> menuIds = new ArraySet<>(8);
        List<EditRound<RoundBlurInfo>> blurRounds = RoundPool.getInstance().getBlurEditRoundList();
        for (EditRound<RoundBlurInfo> round : blurRounds) {
            if (round.editInfo == null) {
                continue;
            }
            if (round.editInfo.usePortrait && !menuIds.contains(MENU_LEFT)) {
                menuIds.add(MENU_LEFT);
                EventReporter.report("blur_auto_save", "3.3.0");
            } else if (round.editInfo.blurShape != null && !menuIds.contains(MENU_SHAPE)) {
                menuIds.add(MENU_SHAPE);
                EventReporter.report("blur_shape_save", "3.3.0");
            } else if (round.editInfo.manualDrawInfos != null) {
                if (!menuIds.contains(MENU_RIGHT)) {
                    menuIds.add(MENU_RIGHT);
                    if (round.editInfo.useEraser) {
                        EventReporter.report("blur_eraser_save", "3.3.0");
                    }
                }
                if (!menuIds.contains(MENU_MIDDLE)) {
                    menuIds.add(MENU_MIDDLE);
                    if (round.editInfo.usePaint) {
                        EventReporter.report("blur_paint_save", "3.3.0");
                    }
                }
            }

            // Unlike the category events, this per-shape event is not deduplicated. Two rounds
            // with the same shape report it twice.
            if (round.editInfo.blurShape != null) {
                EventReporter.report(String.format("blur_shape_%s_save", round.editInfo.blurShape.name), "3.3.0");
            }
        }

        // finishSave runs only when some round matched a category. If every round had null
        // editInfo or none of the checked fields, no save event is sent and finishSave is not
        // called.
        if (!menuIds.isEmpty()) {
            EditAnalytics.onBlurSaved();
            EventReporter.report("savewith_blur", "3.3.0");
            finishSave(21);
        }
    }

    @Override
    protected EditRound<RoundBlurInfo> createRound(int roundId) {
        // The info is created with the round's own id, and the round is registered in the pool at
        // once. findBlurRound and pushPaintStep or pushShapeStep can then see it.
        EditRound<RoundBlurInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBlurInfo(round.id);

        RoundPool.getInstance().addBlurRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteBlurRound(roundId);
    }


    ///////////////////////////////////////////////////////////////////////////
    // 普通步骤
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onUndo(EditStep currStep, EditStep preStep) {
        // Outside editing, undo works on whole rounds: a null currStep, or one of this panel's
        // edit type, goes to undoRoundStep. Steps of other types are ignored.
        if (!isEditing()) {
            if (currStep == null || currStep.editType == getEditType()) {
                undoRoundStep(((RoundStep<RoundBlurInfo>) currStep), ((RoundStep) preStep));
            }
            return;
        }

        // Inside editing, the stack for the current mode is rolled back. prev may return null at
        // the start, which applyFuncStep treats as clearing that mode's info. Arrows, seek bars
        // and the mode's overlay are then refreshed to match.
        if (isShapeMode()) {
            applyFuncStep(shapeSteps.prev());
            updateShapeArrows();
            refreshShapeSeekBars();
            refreshShapeUi();
        } else {
            applyFuncStep(paintSteps.prev());
            updatePaintArrows();
            refreshSeekBars(false);
            refreshPaintMask();
        }
    }

    @Override
    public void onRedo(EditStep roundStep) {
        if (!isEditing()) {
            if (roundStep == null || roundStep.editType == getEditType()) {
                restoreRoundStep(((RoundStep<RoundBlurInfo>) roundStep));
            }
            return;
        }

        // This mirrors onUndo in the other direction: next is applied, and the same refresh
        // sequence follows.
        if (isShapeMode()) {
            applyFuncStep(shapeSteps.next());
            updateShapeArrows();
            refreshShapeSeekBars();
            refreshShapeUi();
        } else {
            applyFuncStep(paintSteps.next());
            updatePaintArrows();
            refreshSeekBars(false);
            refreshPaintMask();
        }
    }

    @Override
    public void onRoundStepAdded(RoundStep<RoundBlurInfo> roundStep) {
        if (roundStep.round != null) {
            // The pool receives the result of instanceCopy rather than the step's own round
            // object.
            RoundPool.getInstance().addBlurRound(roundStep.round.instanceCopy());
        }
    }

    private void applyFuncStep(FuncStep<RoundBlurInfo> funcStep) {
        // A null step, or a step without a round, means there is no earlier state for this mode.
        // Only the current mode's fields are cleared: shape info in shape mode, auto info
        // otherwise. The other mode's settings stay.
        if (funcStep == null || funcStep.round == null) {
            EditRound<RoundBlurInfo> currRound = getCurrentRound(false);

            if (isShapeMode()) {
                if (currRound != null) {
                    currRound.editInfo.clearShapeInfo();
                }
            } else {
                if (currRound != null) {
                    currRound.editInfo.clearAutoInfo();
                }
            }
        } else {
            EditRound<RoundBlurInfo> currRound = getCurrentRound(false);

            // If no round exists yet, the step's round is added to the pool. If the ids match,
            // only the current mode's fields are merged. A step whose id differs from the current
            // round changes nothing, but the render still updates.
            if (currRound == null) {
                saveRound(funcStep.round);
            } else if (currRound.id == funcStep.round.id) {
                mergeRoundInfo(funcStep.round);
            }
        }

        updateRender();
    }

    private void saveRound(EditRound<RoundBlurInfo> round) {
        // The pooled copy becomes editRound while editing, so later seek bar and stroke edits go
        // to the object the pool holds.
        EditRound<RoundBlurInfo> copyRound = round.instanceCopy();
        RoundPool.getInstance().addBlurRound(copyRound);
        if (isEditing()) {
            editRound = copyRound;
        }
    }

    private void undoRoundStep(RoundStep<RoundBlurInfo> currStep, RoundStep preStep) {
        // The image is restored from the previous step's saved round image. With no earlier image,
        // the holder goes back to the original picture.
        if (preStep != null && preStep.roundImage != null) {
            restoreRoundImage(preStep.roundImage.path, preStep.roundImage.width, preStep.roundImage.height);
        } else {
            imageEditor.getImageHolder().restoreOriginal();
        }

        // A null current step means undo to before any blur round, so every blur round is cleared.
        // Otherwise only the undone step's round is deleted.
        if (currStep == null) {
            RoundPool.getInstance().clearBlurRound();
        } else if (currStep.round != null) {
            RoundPool.getInstance().deleteBlurRound(currStep.round.id);
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreRoundStep(RoundStep<RoundBlurInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        // Redo puts the round back into the pool and, when present, reloads the image that step
        // produced.
        if (roundStep.round != null) {
            RoundPool.getInstance().addBlurRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            restoreRoundImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
    }

    /**
     * True only for a round that uses portrait blur, has no manual draw infos, and has the
     * paint/eraser menu selected. applyAutoBlur returns early in that case.
     */
    private boolean isAutoPaintMode() {
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(false);
        return currentRound != null
                && currentRound.editInfo.usePortrait
                && currentRound.editInfo.manualDrawInfos == null
                && selectedMenu != null
                && selectedMenu.id == MENU_MIDDLE;
    }

    private boolean isShapeMode() {
        return selectedMenu != null && selectedMenu.id == MENU_SHAPE;
    }

    private void syncRoundToRender() {
        imageEditor.getMaskHelper().setRenderRoundId(getEditRoundId());
    }

    private void mergeRoundInfo(EditRound<RoundBlurInfo> round) {
        // The target is looked up in the pool by id. applyFuncStep only calls this when the
        // current round has that id. Only the current mode's half of the info is copied.
        EditRound<RoundBlurInfo> tar = RoundPool.getInstance().findBlurRound(round.id);
        if (isShapeMode()) {
            tar.editInfo.updateShapeBlurInfo(round.editInfo);
        } else {
            tar.editInfo.updateAutoBlurInfo(round.editInfo);
        }
    }

    private void removeMaskControl() {
        if (maskControlView != null) {
            contentLayer().removeView(maskControlView);
            // The view is released after it is detached, and the field is cleared so a second
            // onExit does nothing.
            maskControlView.release();
            maskControlView = null;
        }
    }

    private void removeShapeControl() {
        if (shapeControlView != null) {
            contentLayer().removeView(shapeControlView);
            shapeControlView = null;
        }
    }

    private void initMaskControl() {
        // The four viewport values go to the transform helper and then to the mask helper as two
        // sizes: indices 0–1 and 2–3. This keeps mask coordinates and displayed image coordinates
        // in line.
        int[] viewCoord = imageEditor.getViewportHelper().getViewport();
        activity.getTransformHelper().setViewport(viewCoord[0], viewCoord[1], viewCoord[2], viewCoord[3]);
        maskControlView = new BlurMaskControlView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskControlView.setTransformHelper(activity.getTransformHelper());
        contentLayer().addView(maskControlView, params);
        maskControlView.setOnDrawControlListener(maskDrawListener);
        // The canvas is initialised only after the view is attached and its listener is set.
        maskControlView.initCanvas();
        imageEditor.getMaskHelper().setSizes(new Size(viewCoord[0], viewCoord[1]), new Size(viewCoord[2], viewCoord[3]));
    }

    private void initShapeControl() {
        // The shape control gets the displayed image rect and the view rect at creation. It is
        // rebuilt on each onEnter, so it uses the display geometry at entry time.
        shapeControlView = new BlurShapeControlView(activity, activity.displayView.getImageRect(), activity.displayView.getViewRect());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shapeControlView.setLayoutParams(params);
        contentLayer().addView(shapeControlView);
        shapeControlView.setControlListener(shapeControlListener);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 底部菜单项
    ///////////////////////////////////////////////////////////////////////////

    private void initMenus() {
        // 主菜单
        menuAdapter = new AttachableMenuAdapter();
        // Runs once from initViews. Later entries only reattach this adapter and layout manager in
        // onEnter.
        menuAdapter.setSelectable(true);
        menuAdapter.setItemSpacing(8);
        menuAdapter.setOnItemClick(this::onMenuClick);
        menuLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        bottomMenuRv.setLayoutManager(menuLayoutManager);
        bottomMenuRv.setItemAnimator(null);
        bottomMenuRv.setAdapter(menuAdapter);

        // Three items are shown. The middle one is an AttachableMenu with two states, paint first
        // and eraser second, which selectState addresses as 0 and 1. MENU_RIGHT is not among them.
        List<MenuBean> menuBeans = new ArrayList<>(3);
        menuBeans.add(new MenuBean(MENU_LEFT, getString(R.string.menu_blur_auto), R.drawable.photoedit_icon_onekey_selected, "auto"));
        menuBeans.add(new AttachableMenu(MENU_MIDDLE, getString(R.string.menu_blur_paint), R.drawable.selector_paint_menu, getString(R.string.menu_blur_eraser), R.drawable.selector_eraser_menu, "paint"));
        menuBeans.add(new MenuBean(MENU_SHAPE, getString(R.string.menu_blur_shape), R.drawable.selector_blur_shape_menu, "shape"));
        menuAdapter.setData(menuBeans);

        // 二级菜单
        shapeAdapter = new BlurShapeAdapter();
        shapeAdapter.setOnItemClick(this::onShapeClick);
        shapesRv.setHasFixedSize(true);
        shapesRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) shapesRv.getItemAnimator()).setSupportsChangeAnimations(false);
        shapesRv.setAdapter(shapeAdapter);
        // Shapes load off the UI thread. If the panel is released before loading finishes, the
        // result is dropped instead of posted to the adapter.
        ThreadUtils.runBackground(() -> {
            final List<BlurShape> shapes = BlurShapeRepository.loadShapes(true);
            if (isReleased()) return;
            activity.runOnUiThread(() -> shapeAdapter.setData(shapes));
        });
        EventReporter.report("blur_shape_none", "3.3.0");
    }

    /**
     * selectedMenu is set before dispatch so isShapeMode and isAutoPaintMode see the new choice.
     * getCurrentRound(true) makes sure a round exists first. Only the auto item returns false, and
     * its work may be deferred until the segment feature is ready.
     */
    private boolean onMenuClick(int pos, MenuBean menuBean, boolean selected) {
        if (isPanelDestroyed()) return false;

        selectedMenu = menuBean;
        getCurrentRound(true);
        boolean changed;
        switch (menuBean.id) {
            case MENU_LEFT:
                runAfterSegmentReady(this::applyAutoBlur);
                changed = false;
                break;

            case MENU_SHAPE:
                enterShapeMode();
                EventReporter.report("blur_shape", "3.3.0");
                changed = true;
                break;

            case MENU_MIDDLE:
                AttachableMenu am = (AttachableMenu) menuBean;
                // The first state selects the brush and the second the eraser. The same check
                // names the paint or eraser event.
                switchPaintMode(am.isFirstState(), selected);
                EventReporter.report("blur_" + (am.isFirstState() ? "paint" : "eraser"), "3.3.0");
                changed = true;
                break;

            default:
                changed = true;
                break;
        }
        return changed;
    }

    private void applyAutoBlur() {
        // 已经是人像模糊了
        if (isAutoPaintMode()) return;

        boolean newRound = false;
        // When the edit round id is not yet in roundCache, a round is prepared first. The mask
        // preview is then posted 50 ms later instead of shown at once.
        if (!PanelType.roundCache.containsKey(getEditRoundId())) {
            prepareRound();
            newRound = true;
        }

        applyAutoDefaults();

        if (newRound) {
            imageEditor.postDelayed(this::showMaskTemporarily, 50L);
        } else {
            showMaskTemporarily();
        }
        // forceAdjust true makes the bars jump to the default intensities just written by
        // applyAutoDefaults.
        refreshSeekBars(true);
        updatePaintArrows();

        EventReporter.report("blur_auto", "3.3.0");
    }

    private void applyAutoDefaults() {
        // Auto mode replaces manual strokes and turns shape mode off. set2DefaultIntensities
        // resets the sliders' backing values.
        EditRound<RoundBlurInfo> round = getCurrentRound(true);
        round.editInfo.usePortrait = true;
        round.editInfo.useShape = false;
        round.editInfo.manualDrawInfos = null;
        round.editInfo.set2DefaultIntensities();

        // The mask canvas is blanked and its bitmap handed to the mask helper, so old brush
        // strokes do not mix with the portrait mask.
        syncMaskBitmap();

        // The menu moves to its eraser state, and the new state is pushed as a paint step so this
        // auto application can be undone.
        selectEraserMenu();
        pushPaintStep();
    }

    private void switchPaintMode(boolean first, boolean selected) {
        // The brush or eraser choice goes to the mask view, and then the paint layout, label and
        // sliders follow.
        maskControlView.setPencil(first);
        layoutForPaintMode();

        updateManualLabel(first);
        refreshSeekBars(true);
        updatePaintArrows();
        // Leaving shape mode clears useShape on the round, but its blurShape and rect stay for a
        // later return.
        clearUseShape();

        // The mask preview flashes only when the adapter reports the item as selected.
        if (selected) {
            showMaskTemporarily();
        }
    }

    private void enterShapeMode() {
        if (imageEditor != null) {
            // Manual mode is turned off in the mask helper, so the shape, not brush strokes,
            // drives the blur while in this mode.
            imageEditor.getMaskHelper().setManualMode(false);
        }

        layoutForShapeMode();
        markShapeUsed();
        refreshShapeSeekBars();

        // The first entry pushes a baseline snapshot that canUndo treats as pointer 0. Later
        // entries keep the existing stack and only refresh the arrows.
        if (shapeSteps.empty()) {
            pushShapeStep();
        } else {
            updateShapeArrows();
        }
    }

    private void selectPaintMenu() {
        if (menuAdapter != null) {
            menuAdapter.selectState(MENU_MIDDLE, 0);
        }
    }

    private void selectEraserMenu() {
        if (menuAdapter != null) {
            menuAdapter.selectState(MENU_MIDDLE, 1);
        }
    }

    private void runAfterSegmentReady(Runnable runnable) {
        // The segment feature is needed for portrait blur. When it is not ready, the activity
        // requests it and runs the runnable later, so applyAutoBlur may run after the click
        // handler has returned.
        if (ProFeatureManager.getInstance().isReady(FeatureType.SEGMENT)) {
            runnable.run();
        } else {
            activity.requestFeature(FeatureType.SEGMENT, runnable);
            EditAnalytics.onSegmentRequired();
        }
    }

    private void updateManualLabel(boolean first) {
        tvManual.setText(getString(first ? R.string.Brush : R.string.menu_blur_eraser));
    }

    private void layoutForPaintMode() {
        // Paint mode uses 21 dp and 9 dp top margins, which leaves room for the third (brush) seek
        // bar. Shape mode uses 12 dp and 5 dp with that bar hidden.
        ConstraintLayout.LayoutParams layoutParams0 = (ConstraintLayout.LayoutParams) blurSb.getLayoutParams();
        layoutParams0.topMargin = ScreenUtils.dpToPx(21f);
        blurSb.setLayoutParams(layoutParams0);
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) featheredSb.getLayoutParams();
        layoutParams1.topMargin = ScreenUtils.dpToPx(9f);
        featheredSb.setLayoutParams(layoutParams1);

        shapesRv.setVisibility(View.GONE);
        shapeControlView.setVisibility(View.GONE);
        manualSb.setVisibility(View.VISIBLE);
        tvManual.setVisibility(View.VISIBLE);
        maskControlView.setVisibility(View.VISIBLE);
    }

    private void layoutForShapeMode() {
        ConstraintLayout.LayoutParams layoutParams0 = (ConstraintLayout.LayoutParams) blurSb.getLayoutParams();
        layoutParams0.topMargin = ScreenUtils.dpToPx(12f);
        blurSb.setLayoutParams(layoutParams0);
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) featheredSb.getLayoutParams();
        layoutParams1.topMargin = ScreenUtils.dpToPx(5f);
        featheredSb.setLayoutParams(layoutParams1);

        manualSb.setVisibility(View.GONE);
        tvManual.setVisibility(View.GONE);
        maskControlView.setVisibility(View.GONE);
        shapesRv.setVisibility(View.VISIBLE);
        shapeControlView.setVisibility(View.VISIBLE);

        // This only acts on the first shape entry after onEnter, because needResetShape is cleared
        // inside.
        resetShapeSelection();

        activity.onShapeLayoutShown();
    }

    private void markShapeUsed() {
        // The round is created on demand so the flag always has a target when an editor round can
        // be made.
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(true);
        if (currentRound != null) {
            currentRound.editInfo.useShape = true;
        }
    }

    private void resetShapeSelection() {
        if (needResetShape) {
            needResetShape = false;
            shapeAdapter.setSelected(null);
            // The scroll is posted so it runs after the recycler view has laid out its cleared
            // selection.
            shapesRv.post(() -> shapesRv.scrollToPosition(0));
            EventReporter.report("blur_shape_none", "3.3.0");
        }
    }

    private void clearUseShape() {
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(true);
        if (currentRound != null) {
            currentRound.editInfo.useShape = false;
        }
    }

    private void showMaskTemporarily() {
        if (imageEditor == null) return;
        // Trace: a call at 0 ms makes the token 1, and a second call at 200 ms makes it 2. At 500
        // ms the first hide sees 2 ≠ 1 and skips. At 700 ms the second hide matches and hides the
        // mask. The check also skips the hide once editing ended or the panel was released.
        final int taskId = ++pendingTaskId;
        imageEditor.getMaskHelper().setShowMask(true);
        ThreadUtils.runUiDelayed(() -> {
            if (pendingTaskId == taskId && isEditing() && !isReleased()) {
                imageEditor.getMaskHelper().setShowMask(false);
            }
        }, 500L);
    }

    private void syncMaskBitmap() {
        // Returns early while the mask view does not exist, for example before onEnter.
        if (maskControlView == null) return;
        maskControlView.clearCanvas();
        imageEditor.getMaskHelper().setMaskBitmap(maskControlView.getCanvasBitmap());
    }

    private boolean onShapeClick(int pos, BlurShape shape, boolean selected) {
        // shape is null when the user picks "none". The round is then updated with a null
        // blurShape and the event is named accordingly.
        shapesRv.smoothScrollToMiddle(pos);
        applyShape(shape);
        pushShapeStep();
        EventReporter.report("blur_shape_" + (shape == null ? "none" : shape.name), "3.3.0");
        return true;
    }

    private void applyShape(BlurShape shape) {
        // The shape replaces portrait blur on this round, and the control view's current rect is
        // stored with it. The ratio only changes when a real shape was chosen.
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(true);
        if (currentRound != null) {
            currentRound.editInfo.useShape = true;
            currentRound.editInfo.blurShape = shape;
            currentRound.editInfo.normalizedShapeRect = shapeControlView.getNormalizedShapeRect();
            currentRound.editInfo.usePortrait = false;
        }

        if (shape != null) {
            shapeControlView.setShapeRatio(shape.widthRadio, shape.heightRadio);
        }
        updateRender();
    }

    private void setShelterVisible(boolean visible) {
        findView(R.id.view_shelter).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void pushShapeStep() {
        // The snapshot is taken from the pool by the edit round id, not from editRound, and is
        // null when no round exists yet. A null round in a FuncStep later makes applyFuncStep
        // clear the mode's info.
        EditRound<RoundBlurInfo> currRound = RoundPool.getInstance().findBlurRound(getEditRoundId());
        if (currRound != null) {
            currRound = currRound.instanceCopy();
        }
        FuncStep<RoundBlurInfo> funcStep = new FuncStep<>(30, currRound, 0);
        shapeSteps.push(funcStep);
        updateShapeArrows();
    }

    private void pushPaintStep() {
        EditRound<RoundBlurInfo> currRound = RoundPool.getInstance().findBlurRound(getEditRoundId());
        if (currRound != null) {
            currRound = currRound.instanceCopy();
        }
        FuncStep<RoundBlurInfo> funcStep = new FuncStep<>(30, currRound, 0);
        paintSteps.push(funcStep);
        updatePaintArrows();
    }

    private void updatePaintArrows() {
        // The activity has a single pair of undo/redo arrows, so whichever of these two methods
        // ran last decides what they show.
        activity.updateUndoRedo(paintSteps.hasPrev(), paintSteps.hasNext());
    }

    private void updateShapeArrows() {
        activity.updateUndoRedo(shapeSteps.hasPrev(), shapeSteps.hasNext());
    }

    private final BlurShapeControlView.ShapeControlListener shapeControlListener = new BlurShapeControlView.ShapeControlListener() {
        @Override
        public void onShapeStart(RectF shapeRect) {
            // A snapshot is pushed when a drag begins, before onShapeEnd writes the new rect.
            pushShapeStep();
        }

        @Override
        public void onShapeEnd(RectF normalizedShapeRect) {
            // A second end arriving within the ClickThrottle window is dropped, leaving the rect
            // unchanged.
            if (ClickThrottle.isFastClick()) return;
            // No round is created here. Moving the shape before any round exists changes only the
            // control view.
            EditRound<RoundBlurInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) return;
            currentRound.editInfo.normalizedShapeRect = normalizedShapeRect;
            updateRender();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // 参数调整
    ///////////////////////////////////////////////////////////////////////////

    private void initSeekBars() {
        // initMenus runs before the listeners are set, and this whole method runs from initViews.
        initMenus();

        blurSb.setSeekBarListener(blurSeekListener);
        featheredSb.setSeekBarListener(featheredSeekListener);
        manualSb.setSeekBarListener(manualSeekListener);
    }

    private final AdjustBubbleSeekBar.SeekBarListener blurSeekListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // The progress becomes a 0–1 fraction, for example 50 of max 100 gives 0.5. Shape mode
            // writes the shape fields, and the other modes write the background fields.
            float intensity = (float) progress / seekBar.getMax();
            if (isShapeMode()) {
                setShapeBlurIntensity(intensity);
            } else {
                setBlurIntensity(intensity);
            }
        }

        @Override
        public String formatText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.format(this, seekBar, progress);
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            activity.setTrackingTouch(true);
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            activity.setTrackingTouch(false);
            // On release the final value is written again and one step is pushed. A whole drag
            // becomes a single undo entry, not one per progress change.
            if (isShapeMode()) {
                setShapeBlurIntensity((float) seekBar.getProgress() / seekBar.getMax());
                pushShapeStep();
            } else {
                setBlurIntensity((float) seekBar.getProgress() / seekBar.getMax());
                pushPaintStep();
            }
        }
    };

    private final AdjustBubbleSeekBar.SeekBarListener featheredSeekListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            float intensity = (float) progress / seekBar.getMax();
            if (isShapeMode()) {
                setShapeFeatheredIntensity(intensity);
            } else {
                setFeatheredIntensity(intensity);
            }
        }

        @Override
        public String formatText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.format(this, seekBar, progress);
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            activity.setTrackingTouch(true);
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            activity.setTrackingTouch(false);
            // This matches the blur bar: the feather value goes to the shape or background field
            // by mode, then one snapshot goes to that mode's stack.
            if (isShapeMode()) {
                setShapeFeatheredIntensity((float) seekBar.getProgress() / seekBar.getMax());
                pushShapeStep();
            } else {
                setFeatheredIntensity((float) seekBar.getProgress() / seekBar.getMax());
                pushPaintStep();
            }
        }
    };

    private final AdjustBubbleSeekBar.SeekBarListener manualSeekListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // One fraction drives both the stored paint intensity and the on-screen brush radius.
            float intensity = (float) progress / seekBar.getMax();
            setPaintIntensity(intensity);
            setBrushRadius(intensity);
        }

        @Override
        public String formatText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.format(this, seekBar, progress);
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            activity.setTrackingTouch(true);
            // The radius preview is drawn only while the thumb is held, and onStopTracking turns
            // it off.
            maskControlView.setDrawRadius(true);
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            activity.setTrackingTouch(false);
            maskControlView.setDrawRadius(false);
            float intensity = (float) seekBar.getProgress() / seekBar.getMax();
            setPaintIntensity(intensity);
            setBrushRadius(intensity);
            pushPaintStep();
        }
    };

    /**
     * 设置笔刷半径
     */
    private void setBrushRadius(float intensity) {
        if (maskControlView != null) {
            // The brush radius is interpolated by the seek bar fraction between 10 dp and 30 dp,
            // both converted to pixels.
            float brushRadius = GeometryUtil.lerp(intensity, ScreenUtils.dpToPx(10f), ScreenUtils.dpToPx(30f));
            maskControlView.setRadius(brushRadius);
        }
    }

    /**
     * 设置笔刷强度
     */
    private void setPaintIntensity(float intensity) {
        // Only the stored value changes. No render update happens here, unlike the blur and
        // feather setters.
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(true);
        if (currentRound == null) return;
        currentRound.editInfo.paintIntensity = intensity;
    }

    /**
     * 设置背景模糊强度
     */
    private void setBlurIntensity(float intensity) {
        EditRound<RoundBlurInfo> editRound = getCurrentRound(true);
        editRound.editInfo.blurIntensity = intensity;
        updateRender();
    }

    /**
     * 设置背景羽化强度
     */
    private void setFeatheredIntensity(float intensity) {
        EditRound<RoundBlurInfo> editRound = getCurrentRound(true);
        editRound.editInfo.featheredIntensity = intensity;
        updateRender();
    }

    /**
     * 设置形状模糊强度
     */
    private void setShapeBlurIntensity(float intensity) {
        EditRound<RoundBlurInfo> editRound = getCurrentRound(true);
        editRound.editInfo.shapeBlurIntensity = intensity;
        updateRender();
    }

    /**
     * 设置形状羽化强度
     */
    private void setShapeFeatheredIntensity(float intensity) {
        EditRound<RoundBlurInfo> editRound = getCurrentRound(true);
        editRound.editInfo.shapeFeatheredIntensity = intensity;
        updateRender();
    }

    /**
     * 刷新调节参数
     */
    private void refreshSeekBars(boolean forceAdjust) {
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(false);
        // With no round, a fresh RoundBlurInfo(-1) supplies default values, so the bars show
        // defaults instead of keeping stale positions.
        RoundBlurInfo info = currentRound == null ? null : currentRound.editInfo;
        if (info == null) {
            info = new RoundBlurInfo(-1);
        }

        // The cast truncates: an intensity of 0.999 with max 100 gives 99, not 100.
        blurSb.adjustProgress((int) (info.blurIntensity * blurSb.getMax()), forceAdjust);
        featheredSb.adjustProgress((int) (info.featheredIntensity * featheredSb.getMax()), forceAdjust);
        manualSb.adjustProgress((int) (info.paintIntensity * manualSb.getMax()), forceAdjust);
    }

    /**
     * 使用形状模糊模式刷新调节参数
     */
    private void refreshShapeSeekBars() {
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(false);
        RoundBlurInfo info = currentRound == null ? null : currentRound.editInfo;
        if (info == null) {
            info = new RoundBlurInfo(-1);
        }
        // This uses setProgress rather than adjustProgress. The manual bar is left alone because
        // shape mode hides it.
        blurSb.setProgress((int) (info.shapeBlurIntensity * blurSb.getMax()));
        featheredSb.setProgress((int) (info.shapeFeatheredIntensity * featheredSb.getMax()));
    }

    private void refreshShapeUi() {
        EditRound<RoundBlurInfo> round = getCurrentRound(false);
        // With no round, the shape list and control view keep whatever they showed before.
        if (round == null) return;
        if (shapeAdapter != null) {
            shapeAdapter.setSelected(round.editInfo.blurShape);
        }
        if (round.editInfo.normalizedShapeRect != null) {
            shapeControlView.setNormalizedShapeRect(round.editInfo.normalizedShapeRect);
        }
        BlurShape shape = round.editInfo.blurShape;
        if (shape != null) {
            shapeControlView.setShapeRatio(shape.widthRadio, shape.heightRadio);
        }
    }

    /**
     * 刷新手动模糊层
     */
    private void refreshPaintMask() {
        EditRound<RoundBlurInfo> round = getCurrentRound(false);
        if (maskControlView == null) return;
        // A null list is passed when no round exists. The canvas bitmap is then handed to the mask
        // helper so the render matches the restored strokes.
        List<MaskDrawInfo> drawInfos = round == null ? null : round.editInfo.manualDrawInfos;
        maskControlView.setMaskInfoBeanList(drawInfos);
        refreshMaskCanvas();
    }

    private void refreshMaskCanvas() {
        imageEditor.getMaskHelper().setMaskBitmap(maskControlView.getCanvasBitmap());
    }

    private void stopMaskRender() {
        if (imageEditor != null) {
            imageEditor.getMaskHelper().release();
        }
    }

    private final BaseMaskControlView.DrawControlListener maskDrawListener = new BaseMaskControlView.DrawControlListener() {

        // firstStroke makes the first record of each gesture add a new MaskDrawInfo. Later records
        // in the same gesture overwrite the last one.
        private boolean firstStroke = true;
        private long lastTime;

        @Override
        public void onStart() {
            // Each new gesture starts a new draw info and shows the mask while drawing.
            firstStroke = true;
            imageEditor.getMaskHelper().setShowMask(true);
            setShelterVisible(false);
        }

        @Override
        public void onReset() {
            imageEditor.getMaskRender().reset();
        }

        @Override
        public void onFinish() {
            // The final points are recorded, the pencil or eraser flag is set on the round, and
            // one paint step is pushed per finished stroke.
            recordManualDraw(firstStroke);
            firstStroke = false;
            imageEditor.getMaskHelper().setShowMask(false);
            saveMaskMode();
            pushPaintStep();
            setShelterVisible(true);
        }

        @Override
        public void onMove() {
            long now = System.currentTimeMillis();
            // Records during a move are limited to one per 41 ms. The stroke still renders through
            // onStrokePoints, and onFinish writes the final points.
            if (now - lastTime < 41) return;
            lastTime = now;
            recordManualDraw(firstStroke);
            firstStroke = false;
        }

        @Override
        public void onStrokePoints(boolean erase, float[] strokePoints) {
            onMaskStroke(erase, strokePoints);
        }
    };

    /**
     * 自定义笔刷回调
     *
     * @param erase        是否是橡皮擦
     * @param strokePoints 笔刷坐标
     */
    private void onMaskStroke(boolean erase, float[] strokePoints) {
        // When ClickThrottle.isWithinInterval(41L) reports true, eraser strokes are dropped and
        // brush strokes still render.
        if (ClickThrottle.isWithinInterval(41L)) {
            if (erase) return;
        }
        // The latest canvas bitmap is queued on the mask helper's render thread before the GL
        // stroke is drawn.
        renderMaskBitmap();

        imageEditor.runOnGLThread(() -> {
            // The display matrix is read on the GL thread when the task runs, not when the stroke
            // arrives.
            Matrix matrix = activity.displayView.getDisplayMatrix();
            imageEditor.getMaskRender().setEraser(erase);
            imageEditor.getMaskRender().drawStroke(strokePoints, matrix, maskRenderListener);
        });
    }

    private void saveMaskMode() {
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(false);
        if (currentRound != null && maskControlView != null) {
            // These flags are only ever set to true here. They record which tools were used and
            // feed the paint and eraser analytics events.
            if (maskControlView.isPencil()) {
                currentRound.editInfo.usePaint = true;
            } else {
                currentRound.editInfo.useEraser = true;
            }
        }
    }

    private final DrawHelper.DrawCallback maskRenderListener = new DrawHelper.DrawCallback() {
        @Override
        public void draw(Canvas canvas, float[] prePos, RectF rectF) {
            float currentX = prePos[0];
            float currentY = prePos[1];
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int saveCount = canvas.save();
            // The trace is scaled and shifted so the region rectF fills the canvas. With a 200×100
            // canvas and a 400×200 rect at (50,20), the scale is 0.5 and the translate moves
            // (50,20) to the origin.
            float scaleX = canvas.getWidth() / rectF.width();
            float scaleY = canvas.getHeight() / rectF.height();
            canvas.scale(scaleX, scaleY);
            canvas.translate(-rectF.left, -rectF.top);
            maskControlView.drawTrace(canvas, currentX, currentY);
            canvas.restoreToCount(saveCount);
        }
    };

    /**
     * 记录手绘状态
     */
    private void recordManualDraw(boolean first) {
        EditRound<RoundBlurInfo> currentRound = getCurrentRound(true);
        if (currentRound != null && maskControlView != null) {
            MaskDrawInfo maskDrawInfo;
            if (first) {
                // The Paint and point list are copied through their constructors. Later changes in
                // the mask view then do not alter the stored draw info.
                maskDrawInfo = new MaskDrawInfo();
                currentRound.editInfo.addManualDrawInfo(maskDrawInfo);
            } else {
                maskDrawInfo = currentRound.editInfo.getLastManualDrawInfo();
            }
            maskDrawInfo.setPaint(new Paint(maskControlView.getPaint()));
            maskDrawInfo.setPointFList(new ArrayList<>(maskControlView.getCurrentPointFList()));
        }
    }

    protected void renderMaskBitmap() {
        imageEditor.getMaskHelper().runOnRenderThread(() -> {
            // The panel state is checked when the queued task runs, since the panel may be gone by
            // then.
            if (isPanelDestroyed()) return;
            if (maskControlView != null) {
                imageEditor.getMaskHelper().updateMaskBitmap(maskControlView.getCanvasBitmap());
            }
        });
    }

    private void showTutorialDialog() {
        // The tutorial is shown only once. The flag is written right after showDialog, so closing
        // the dialog any way still stops it from returning.
        boolean enterDialog = TipPrefs.getBoolean("ImageBlur.ENTER_DIALOG", false);
        if (!enterDialog) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setSize(ScreenUtils.dpToPx(300.0f), ScreenUtils.dpToPx(166.0f));
            confirmDialog.setMessageColor(Color.parseColor("#928B85"));
            confirmDialog.setMessageText(getString(R.string.edit_blur_tutorial_msg));
            confirmDialog.setShowCancel(false);
            confirmDialog.setConfirmText(getString(R.string.blur_tutorial_ok));
            confirmDialog.setListener(new ConfirmDialog.TutorialDialogListener() {
                @Override
                public void onConfirm() {
                    // Confirming shows the brush radius preview for one second. The delayed reset
                    // is skipped if the panel was released in the meantime.
                    activity.setTrackingTouch(true);
                    maskControlView.setDrawRadius(true);
                    contentView.postDelayed(() -> {
                        if (isReleased()) return;
                        activity.setTrackingTouch(false);
                        if (maskControlView != null) {
                            maskControlView.setDrawRadius(false);
                        }
                    }, 1000L);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismiss() {
                }
            });
            confirmDialog.showDialog();
            TipPrefs.putBoolean("ImageBlur.ENTER_DIALOG", true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 宣传点Event统计
    ///////////////////////////////////////////////////////////////////////////

    private void trackDoneEvents() {
        EventReporter.report("blur_done", "3.3.0");

        // This counts categories the same way as onSave, with done-event names. Here the manual
        // branch adds MENU_MIDDLE before MENU_RIGHT, which does not change which events fire.
        Set<Integer> menuIds = new ArraySet<>(8);
        List<EditRound<RoundBlurInfo>> blurRounds = RoundPool.getInstance().getBlurEditRoundList();
        for (EditRound<RoundBlurInfo> round : blurRounds) {
            if (round.editInfo == null) {
                continue;
            }
            if (round.editInfo.usePortrait && !menuIds.contains(MENU_LEFT)) {
                menuIds.add(MENU_LEFT);
                EventReporter.report("blur_auto_done", "3.3.0");
            } else if (round.editInfo.blurShape != null && !menuIds.contains(MENU_SHAPE)) {
                menuIds.add(MENU_SHAPE);
                EventReporter.report("blur_shape_done", "3.3.0");
            } else if (round.editInfo.manualDrawInfos != null) {
                if (!menuIds.contains(MENU_MIDDLE)) {
                    menuIds.add(MENU_MIDDLE);
                    if (round.editInfo.usePaint) {
                        EventReporter.report("blur_paint_done", "3.3.0");
                    }
                }
                if (!menuIds.contains(MENU_RIGHT)) {
                    menuIds.add(MENU_RIGHT);
                    if (round.editInfo.useEraser) {
                        EventReporter.report("blur_eraser_done", "3.3.0");
                    }
                }
            }

            if (round.editInfo.blurShape != null) {
                EventReporter.report(String.format("blur_shape_%s_done", round.editInfo.blurShape.name), "3.3.0");
            }
        }
        // The summary event fires only when at least one round matched a category.
        if (!menuIds.isEmpty()) {
            EventReporter.report("blur_donewithedit", "3.3.0");
        }
    }

    /**
     * These ids key the menu items and the analytics sets. MENU_RIGHT is used only in those
     * analytics sets, not as a menu item.
     */
    static final int MENU_LEFT = 2400;
    static final int MENU_MIDDLE = 2401;
    static final int MENU_RIGHT = 2402;
    static final int MENU_SHAPE = 2403;

}
