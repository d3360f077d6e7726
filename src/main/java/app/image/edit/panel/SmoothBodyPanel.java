/*
 * Runs the body smoothing panel of the image editor. Each round's RoundSmoothBodyInfo is kept in
 * RoundPool, and the user either sets auto smooth and even intensities with the degree seek bar or
 * paints smooth and even strokes on two MaskControlView overlays. Menu, seek bar and stroke
 * listeners write into the current round's info, and the results reach the body smooth filter
 * through its GL thread or the editor's draw queue. Two step stacks are kept: stepStack for undo
 * and redo inside the panel, and baseStepStacker for the baseline that stepStack is reset to when
 * the mode changes. onShow creates the overlays and bitmaps and seeds both stacks before any
 * drawing, and restoreVisibility clears that per-session state again.
 */
package app.image.edit.panel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.PencilEraserMenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSmoothBodyInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.BaseControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.MaskControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.billing.EventReporter;
import app.billing.TextureRenderer;
import app.billing.VipManager;
import app.filter.round.MagnifierRenderer;
import app.filter.round.RectUtils;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.SmoothBodyBinding;
import app.util.GeometryUtil;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Specialised on RoundSmoothBodyInfo; imageEditor, stepStack, editRound, getEditId and
 * getCurrentRound come from the base class, since this class does not declare them.
 */
public class SmoothBodyPanel extends RoundEditBase<RoundSmoothBodyInfo> {
    /**
     * Assigned in onViewCreated, as are menuList and both seek bars, so they are null until the
     * view is inflated.
     */
    public SmoothBodyBinding binding;
    public SmartRecyclerView menuList;
    /**
     * Overlay for even strokes, created lazily by initMaskViews on the first onShow;
     * restoreVisibility empties and recycles it but leaves the field set.
     */
    public MaskControlView evenMaskView;
    /**
     * Overlay for smooth strokes, with the same lifecycle as evenMaskView.
     */
    public MaskControlView smoothMaskView;
    /**
     * Brush size slider whose 0..100 progress maps linearly onto RADIUS_MIN..RADIUS_MAX;
     * syncSeekBars shows it only in manual mode.
     */
    public AdjustBubbleSeekBar radiusSeekBar;
    /**
     * Intensity slider; progress divided by its max becomes the 0..1 intensity for the selected
     * menu in the current mode.
     */
    public AdjustBubbleSeekBar degreeSeekBar;

    /**
     * Auto mode entries; manualMenus holds pencil/eraser beans with the same ids, so the
     * selectedMenu.id checks work in either mode.
     */
    public List<MenuBean> autoMenus;
    public List<MenuBean> manualMenus;
    public PencilMenuAdapter menuAdapter;
    // Menu id 3802 is smooth, 3803 is even.
    public MenuBean selectedMenu;
    /**
     * True while the auto menus are shown; restoreVisibility sets it back to false.
     */
    public boolean autoMode;
    /**
     * Last brush progress per manual menu, index 0 for smooth and index 1 for even; onShow resets
     * both to 50 so each session starts at the middle radius.
     */
    public int[] manualProgress = {50, 50};
    /**
     * Position remembered separately per mode, so syncMenuAdapter can reselect the previous entry
     * after a mode switch.
     */
    public int autoSelectedIndex;
    public int manualSelectedIndex;

    /**
     * commitSmoothRound sets it and snapshotBaseline clears it; while true, stepStack holds a
     * commit that the baseline lacks, which forces a baseline snapshot on the next mode switch.
     */
    public boolean snapshotPending;
    /**
     * Baseline history; resetStepStack copies it into stepStack, so undo after a mode switch
     * starts from the state at the switch.
     */
    public StepStacker<FuncStep<RoundSmoothBodyInfo>> baseStepStacker = new StepStacker<>();
    /**
     * Cached result of updateProVisibility, also returned by isPreviewing.
     */
    public boolean proTipVisible;

    public SmoothBodyPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.SEGMENT);
    }

    @Override
    public int getFuncType() {
        return FuncType.SMOOTH_BODY;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_smooth_body_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    /**
     * Views are bound before initMenus runs, because initMenus attaches the adapter to menuList
     * and listeners to both seek bars.
     */
    @Override
    public void onViewCreated() {
        super.onViewCreated();
        binding = SmoothBodyBinding.bind(contentView);
        menuList = binding.rvSmoothBodyMenus;
        radiusSeekBar = binding.sbRadius;
        degreeSeekBar = binding.sbDegree;

        initMenus();
        initRenderer();
    }

    /**
     * Selection listener given to menuAdapter in initMenus; it is built with a reference to this
     * panel.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new ShapeMenuListener2(this);
    /**
     * Refreshes the pro state only after inflation, because hasProRound iterates autoMenus, which
     * initMenus builds during onViewCreated.
     */
    @Override public void onRootReady() { if (isViewInflated()) refreshProVisibility(); }


    /**
     * The new round gets an empty info with the same id and is registered in RoundPool before it
     * is returned, so later findSmoothBodyRound(id) calls can find it.
     */
    @Override
    public EditRound<RoundSmoothBodyInfo> createRound(int id) {
        EditRound<RoundSmoothBodyInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSmoothBodyInfo(round.id);
        RoundPool.getInstance().addSmoothBodyRound(round);
        return round;
    }

    /**
     * Removes any pooled smooth body round stored under the given id.
     */
    @Override
    public void onSelectRound(int id) {
        RoundPool.getInstance().deleteSmoothBodyRound(id);
    }

    @Override
    public boolean isPreviewing() {
        return proTipVisible;
    }

    /**
     * While a finger is down, the filter's round index is set to -1; on release it is set back to
     * the current edit id with a reset. Other actions such as MOVE leave it alone, and nothing
     * happens before imageEditor exists.
     */
    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (imageEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getBodySmoothFilter().setRoundIndexAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getBodySmoothFilter().setRoundIndexAndResetAsync(getEditId());
        }
    }

    /**
     * Sends one general save event when the pool has any round, then at most one event per effect
     * kind across all rounds, with reportedTypes preventing repeats. Manual kinds count only when
     * strokes exist and the intensity is positive. For example, two rounds that both have
     * autoSmoothIntensity 0.3 produce a single reportAutoSmoothSave call.
     */
    @Override
    public void onAfterSave() {
        super.onAfterSave();
        List<EditRound<RoundSmoothBodyInfo>> roundList = RoundPool.getInstance().getSmoothBodyEditRoundList();
        if (roundList == null || roundList.size() == 0) {
            return;
        }

        EventReporter.reportSmoothBodySave();

        List<String> reportedTypes = new ArrayList<>(5);
        for (EditRound<RoundSmoothBodyInfo> round : roundList) {
            if (round == null || round.editInfo == null) {
                continue;
            }

            if (!reportedTypes.contains("autoSmooth") && round.editInfo.autoSmoothIntensity > 0.0f) {
                reportedTypes.add("autoSmooth");
                EventReporter.reportAutoSmoothSave();
            }

            if (!reportedTypes.contains("autoEven") && round.editInfo.autoEvenIntensity > 0.0f) {
                reportedTypes.add("autoEven");
                EventReporter.reportAutoEvenSave();
            }

            if (!reportedTypes.contains("manualSmooth") && !round.editInfo.smoothInfoBeans.isEmpty() && round.editInfo.manualSmoothIntensity > 0.0f) {
                reportedTypes.add("manualSmooth");
                EventReporter.reportManualSmoothSave();
            }

            if (!reportedTypes.contains("manualEven") && !round.editInfo.evenInfoBeans.isEmpty() && round.editInfo.manualEvenIntensity > 0.0f) {
                reportedTypes.add("manualEven");
                EventReporter.reportManualEvenSave();
            }
        }
    }

    /**
     * Because stepStack is cleared both here and in onEditFinish, panel undo history never carries
     * over between editing sessions.
     */
    @Override
    public void onEditStart() {
        super.onEditStart();
        stepStack.clear();
        refreshProVisibility();
    }

    @Override
    public void onEditFinish() {
        super.onEditFinish();
        stepStack.clear();
        refreshProVisibility();
    }

    /**
     * Stores step.round.instanceCopy() rather than the step's own round object.
     */
    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addSmoothBodyRound(step.round.instanceCopy());
        }
        refreshProVisibility();
    }

    /**
     * Only smooth body steps, or a null step, are handled. When the panel is hidden, the RoundStep
     * goes straight into the pool and its image is identified again. When it is visible, stepStack
     * moves forward with next() and the state is rebuilt from that entry: restoreStep updates the
     * round, syncMaskLists loads its strokes into the overlays, and only then are the mask
     * textures refreshed and a render requested.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != FuncType.SMOOTH_BODY) {
            return;
        }
        if (!isViewVisible()) {
            restoreRoundStep((RoundStep<RoundSmoothBodyInfo>) step);
            refreshProVisibility();
            return;
        }

        FuncStep<RoundSmoothBodyInfo> next = stepStack.next();
        restoreStep(next);
        syncMaskLists();
        updateUndoRedo();
        refreshProVisibility();
        refreshMaskBitmaps();
        syncSeekBars();
        requestRender();
    }

    /**
     * Mirror of onStepApplied that moves stepStack back with prev(); when the panel is hidden,
     * applyStepChange swaps the pooled rounds from oldStep to newStep instead.
     */
    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (oldStep != null && oldStep.editType != FuncType.SMOOTH_BODY) {
            return;
        }
        if (!isViewVisible()) {
            applyStepChange((RoundStep<RoundSmoothBodyInfo>) oldStep, (RoundStep<RoundSmoothBodyInfo>) newStep);
            refreshProVisibility();
            return;
        }

        FuncStep<RoundSmoothBodyInfo> prev = stepStack.prev();
        restoreStep(prev);
        syncMaskLists();
        updateUndoRedo();
        refreshProVisibility();
        refreshMaskBitmaps();
        syncSeekBars();
        requestRender();
    }

    /**
     * Uses the same -1 round index that onTouch sets while a finger is down.
     */
    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getBodySmoothFilter().setRoundIndexAsync(-1);
        }
    }

    /**
     * Order matters. The overlays must exist before createMaskBitmaps runs. Then commitSmoothRound
     * and snapshotBaseline push the same snapshot onto stepStack and baseStepStacker, leaving
     * snapshotPending false. Segment detection runs here only when its assets are already
     * downloaded; otherwise switchToAutoMode starts the download.
     */
    @Override
    public void onShow() {
        super.onShow();

        manualProgress = new int[]{50, 50};
        initMaskViews();
        createMaskBitmaps();
        commitSmoothRound();
        snapshotBaseline();
        syncBlendId();

        if (AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            runDetect(DetectData.InfoType.SEGMENT, null, true);
        }

        // resetRadius also selects menu position 0 through the adapter, so a menu is chosen before
        // updateUndoRedo and the pro check run.
        resetRadius();
        updateUndoRedo();
        refreshProVisibility();
        initRenderer();
    }

    /**
     * Returns the panel to manual mode with both menu positions at 0, hides the overlays and
     * queues the release of filter, magnifier and TextureRenderer resources on the editor's draw
     * queue. The overlays are emptied and recycled but their fields stay set, so the next onShow
     * reuses them and createMaskBitmaps gives them new bitmaps.
     */
    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        autoMode = false;
        autoSelectedIndex = 0;
        manualSelectedIndex = 0;

        syncBlendId();

        updateMaskVisibility(false);
        imageEditor.runOnDraw(this::resetEffects);

        if (smoothMaskView != null) {
            smoothMaskView.setMaskInfoBeanList(new ArrayList<>());
            smoothMaskView.recycle();
        }
        if (evenMaskView != null) {
            evenMaskView.setMaskInfoBeanList(new ArrayList<>());
            evenMaskView.recycle();
        }
    }

    /**
     * Copies the current round into the baseline history and marks the baseline as up to date.
     */
    public final void snapshotBaseline() {
        snapshotPending = false;
        pushRoundStep(baseStepStacker);
    }

    /**
     * Adds the current round to stepStack as a new undo entry and marks the baseline as stale. It
     * is called from onShow, at the end of a degree drag and after each stroke through
     * refreshAutoIntensity.
     */
    public final void commitSmoothRound() {
        snapshotPending = true;
        pushRoundStep(stepStack);
        updateUndoRedo();
        updateProVisibility(false);
    }

    /**
     * Pushes a step holding round.instanceCopy() for the current edit id; when no round exists,
     * the step carries a null round, which restoreStep treats as a request to delete the round.
     */
    public final void pushRoundStep(StepStacker<FuncStep<RoundSmoothBodyInfo>> stack) {
        EditRound<RoundSmoothBodyInfo> round = RoundPool.getInstance().findSmoothBodyRound(getEditId());
        EditRound<RoundSmoothBodyInfo> copy = round != null ? round.instanceCopy() : null;
        stack.push(new FuncStep<>(FuncType.SMOOTH_BODY, copy, EditStatus.selectedFace));
    }

    /**
     * The pool receives the copy, and while the view is visible editRound points at that same
     * pooled copy.
     */
    public final void storeRound(EditRound<RoundSmoothBodyInfo> round) {
        EditRound<RoundSmoothBodyInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addSmoothBodyRound(copy);
        if (isViewVisible()) {
            editRound = copy;
        }
    }

    /**
     * Updates the pooled round's existing info in place from the given round; it does nothing when
     * either side has no info.
     */
    public final void mergeRoundInfo(EditRound<RoundSmoothBodyInfo> round) {
        EditRound<RoundSmoothBodyInfo> current = RoundPool.getInstance().findSmoothBodyRound(round.id);
        if (round.editInfo != null && current != null && current.editInfo != null) {
            current.editInfo.updateInfo(round.editInfo);
        }
    }

    /**
     * A missing step or round deletes the pooled round for the current edit id and clears the
     * current round. Otherwise the step's round is stored when none is current, or merged into the
     * current one when the ids match.
     */
    public final void restoreStep(FuncStep<RoundSmoothBodyInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSmoothBodyRound(getEditId());
            clearCurrentRound();
            return;
        }

        EditRound<RoundSmoothBodyInfo> current = getCurrentRound(false);
        if (current == null) {
            storeRound(step.round);
        } else if (current.id == step.round.id) {
            mergeRoundInfo(step.round);
        }
    }

    /**
     * Used while the panel is hidden: the pool gets a copy of the step's round, and the step's
     * image path is passed to startIdentify.
     */
    public final void restoreRoundStep(RoundStep<RoundSmoothBodyInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addSmoothBodyRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * A new step with an image starts identification on it; otherwise the pre-pass texture is
     * cleared. A null old step clears every smooth body round, while a non-null one removes only
     * its own round.
     */
    public final void applyStepChange(RoundStep<RoundSmoothBodyInfo> oldStep, RoundStep<RoundSmoothBodyInfo> newStep) {
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (oldStep == null) {
            RoundPool.getInstance().clearSmoothBodyRound();
        } else if (oldStep.round != null) {
            RoundPool.getInstance().deleteSmoothBodyRound(oldStep.round.id);
        }
    }

    /**
     * sameSelected is not read, so a repeated tap follows the same path as a new selection.
     */
    private boolean onMenuSelected(int position, MenuBean selectBean, boolean sameSelected) {
        return applyMenuSelection(position, selectBean);
    }

    public boolean handleMenuSelected(int position, MenuBean selectBean, boolean sameSelected) {
        return onMenuSelected(position, selectBean, sameSelected);
    }

    /**
     * Always returns true to the adapter, whatever applyMenuSelection returns.
     */
    private boolean onPencilSelected(int position, PencilEraserMenuBean selectBean, boolean isSelectPencil) {
        applyMenuSelection(position, selectBean);
        return true;
    }

    public final PencilMenuAdapter.OnPencilSelectListener pencilListener = (pos, bean, isSelectPencil) ->
            onPencilSelected(pos, bean, isSelectPencil);

    /**
     * Selection is refused while the panel is inactive or when the bean is null. Otherwise the
     * position is stored for the current mode and the views update in a fixed order: overlay
     * visibility, brush radius with pencil/eraser state, the mode hint, a brief radius circle,
     * then the seek bars. syncSeekBars reads selectedMenu, so selectedMenu must be assigned first.
     */
    public final boolean applyMenuSelection(int position, MenuBean selectBean) {
        if (isInactive() || selectBean == null) {
            return false;
        }

        if (autoMode) {
            autoSelectedIndex = position;
        } else {
            manualSelectedIndex = position;
        }

        selectedMenu = selectBean;
        updateMaskVisibility(!autoMode);
        applySelectedRadius();
        updateModeHint(autoMode);
        setEvenDrawRadius(!autoMode);
        syncSeekBars();
        return true;
    }

    /**
     * TextureRenderer is set up on the filter's GL thread with the zoom controller; onViewCreated
     * and onShow both call this, and resetEffects releases it.
     */
    public final void initRenderer() {
        imageEditor.getBodySmoothFilter().postToGlThread(this::initTextureRenderer);
    }

    private void initTextureRenderer() {
        TextureRenderer.init(activity.getZoomController());
    }

    /**
     * Ends the auto even preview flash started by updateModeHint; it is skipped if the panel
     * became inactive during the 700 ms delay.
     */
    private void hideEvenEffect() {
        if (isInactive()) {
            return;
        }
        imageEditor.getBodySmoothFilter().setAutoEvenEnabledAsync(false);
    }

    /**
     * Ends the auto smooth preview flash in the same way.
     */
    private void hideSmoothEffect() {
        if (isInactive()) {
            return;
        }
        imageEditor.getBodySmoothFilter().setAutoSmoothEnabledAsync(false);
    }

    /**
     * Renders the overlay bitmap with renderBitmapById using id 0 (even uses 1) and hands the
     * returned index to the filter's manual smooth input.
     */
    private void applySmoothBitmap(MaskControlView maskView) {
        imageEditor.getBodySmoothFilter().setManualSmoothIndex(TextureRenderer.renderBitmapById(maskView.getCanvasBitmap(), 0));
    }

    private void applyEvenBitmap(MaskControlView maskView) {
        imageEditor.getBodySmoothFilter().setManualEvenIndex(TextureRenderer.renderBitmapById(maskView.getCanvasBitmap(), 1));
    }

    /**
     * Same upload as applySmoothBitmap but reads the field; refreshMaskBitmaps uses it after undo
     * or redo.
     */
    private void applySmoothBitmapFromView() {
        imageEditor.getBodySmoothFilter().setManualSmoothIndex(TextureRenderer.renderBitmapById(smoothMaskView.getCanvasBitmap(), 0));
    }

    private void applyEvenBitmapFromView() {
        imageEditor.getBodySmoothFilter().setManualEvenIndex(TextureRenderer.renderBitmapById(evenMaskView.getCanvasBitmap(), 1));
    }

    /**
     * Runs on the GL thread; enabled is the isDrawEnd flag from applyMaskChange, and the point is
     * mapped with the current display matrix.
     */
    private void applyMagnifier(boolean enabled, float[] point) {
        imageEditor.getMagnifier().setEnabled(enabled);
        imageEditor.getMagnifier().magnify(point, activity.zoomController.getDisplayMatrix(), magnifierListener);
    }

    /**
     * Points the filter at the current edit id and resets it, as onTouch does on ACTION_UP.
     */
    public final void syncBlendId() {
        imageEditor.getBodySmoothFilter().setRoundIndexAndResetAsync(getEditId());
    }

    /**
     * Both lists use the same two menu ids, so switching lists keeps the meaning of each position.
     * The adapter starts on autoMenus, and syncMenuAdapter swaps lists on later mode changes.
     */
    public final void initMenus() {
        autoMenus = new ArrayList<>();
        autoMenus.add(new MenuBean(MenuConst.MENU_SMOOTH_BODY_SMOOTH, getString(R.string.menu_beauty_smooth), R.drawable.xt_selector_menu_smooth, "smooth"));
        autoMenus.add(new MenuBean(MenuConst.MENU_SMOOTH_BODY_EVEN, getString(R.string.menu_beauty_even), R.drawable.xt_selector_menu_event, true, "even"));

        manualMenus = new ArrayList<>();
        manualMenus.add(new PencilEraserMenuBean(MenuConst.MENU_SMOOTH_BODY_SMOOTH, getString(R.string.menu_beauty_smooth), R.drawable.xt_selector_menu_smooth,
                R.drawable.xt_selector_manual_smooth_menu, R.drawable.xt_selector_manual_beauty_eraser, false, "smooth"));
        manualMenus.add(new PencilEraserMenuBean(MenuConst.MENU_SMOOTH_BODY_EVEN, getString(R.string.menu_beauty_even), R.drawable.xt_selector_menu_event,
                R.drawable.xt_selector_manual_even_menu, R.drawable.xt_selector_manual_beauty_eraser, true, "even"));

        menuAdapter = new PencilMenuAdapter();
        menuAdapter.setData(autoMenus);
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setFullWidthWhenFew(true);
        menuAdapter.setListener(menuListener);
        menuAdapter.setPencilListener(pencilListener);
        menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        menuList.setAdapter(menuAdapter);
        // Turning off change animations lets notifyDataSetChanged in updateProVisibility redraw
        // the items without a crossfade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuList.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // One listener serves both seek bars and tells them apart by identity.
        radiusSeekBar.setSeekBarListener(seekBarListener);
        degreeSeekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * Listener for both seek bars; programmatic setProgress calls from syncSeekBars are ignored
     * because fromUser is false.
     */
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            if (seekBar == radiusSeekBar) {
                // Radius drags resize the brush live with its circle shown; onStopTrackingTouch
                // repeats the call with show set to false.
                setSmoothRadius(progress, true);
            } else if (seekBar == degreeSeekBar) {
                setEvenIntensity(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Before a degree drag, getOrCreateSmoothInfo replaces the round's info with
            // existingInfo.instanceCopy(), or creates a new one.
            if (seekBar == degreeSeekBar) {
                getOrCreateSmoothInfo();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // A degree drag commits one step when the finger lifts, not one step per progress
            // change.
            if (seekBar == radiusSeekBar) {
                setSmoothRadius(seekBar.getProgress(), false);
            } else if (seekBar == degreeSeekBar) {
                setEvenIntensity(seekBar.getProgress(), true);
                commitSmoothRound();
            }
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Reloads both sliders from the selected menu and mode; with no selection both go to 0. In
     * manual mode with a max of 100 and manualSmoothIntensity 0.4, selecting smooth gives degree
     * 40 and radius manualProgress[0]. Without info, defaults apply: degree 0 in auto mode or 50
     * in manual mode, radius 50.
     */
    public final void syncSeekBars() {
        if (selectedMenu == null) {
            radiusSeekBar.setProgress(0);
            degreeSeekBar.setProgress(0);
            return;
        }

        RoundSmoothBodyInfo info = getSmoothInfo(false);
        int degreeProgress = autoMode ? 0 : 50;
        int radiusProgress = 50;

        if (autoMode) {
            radiusSeekBar.setVisibility(View.GONE);
            if (info != null) {
                if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
                    degreeProgress = (int) (info.autoSmoothIntensity * degreeSeekBar.getMax());
                } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
                    degreeProgress = (int) (info.autoEvenIntensity * degreeSeekBar.getMax());
                }
            }
        } else {
            radiusSeekBar.setVisibility(View.VISIBLE);
            if (info != null) {
                if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
                    radiusProgress = manualProgress[0];
                    degreeProgress = (int) (info.manualSmoothIntensity * degreeSeekBar.getMax());
                } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
                    radiusProgress = manualProgress[1];
                    degreeProgress = (int) (info.manualEvenIntensity * degreeSeekBar.getMax());
                }
            }
        }

        radiusSeekBar.setProgress(radiusProgress);
        degreeSeekBar.setProgress(degreeProgress);
    }

    /**
     * Stroke callbacks shared by both overlays; the first-update flags split each stroke into one
     * added MaskDrawInfo followed by updates to that last entry.
     */
    public final BaseMaskControlView.MaskControlListener maskListener = new BaseMaskControlView.MaskControlListener() {
        // True until the first onDrawEnd of a smooth stroke; onFinish sets it back to true.
        public boolean firstSmoothUpdate = true;
        public boolean firstEvenUpdate = true;

        // At stroke start the round info is ensured, and any radius circle shown by a selection is
        // hidden.
        @Override
        public void onStart() {
            getOrCreateSmoothInfo();
            setEvenDrawRadius(false);
        }

        @Override
        public void onDrawStart() {
            boolean even = selectedMenu != null && selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN;
            if (even) {
                BaseControlView current = getActiveControlView();
                if (current instanceof MaskControlView) {
                    ((MaskControlView) current).setShowCurrentPath(true);
                }
            }
            imageEditor.getMagnifier().requestReset();
        }

        @Override
        public void onDrawEnd() {
            if (smoothMaskView != null && smoothMaskView.isShown()) {
                updateSmoothMask(firstSmoothUpdate);
                firstSmoothUpdate = false;
            }
            if (evenMaskView != null && evenMaskView.isShown()) {
                updateEvenMask(firstEvenUpdate);
                firstEvenUpdate = false;
            }
        }

        @Override
        public void onFinish() {
            refreshAutoIntensity();
            imageEditor.redrawNow();
            if (smoothMaskView != null && smoothMaskView.isShown()) {
                firstSmoothUpdate = true;
            }
            if (evenMaskView != null && evenMaskView.isShown()) {
                firstEvenUpdate = true;
            }
        }

        @Override
        public void onDrawPreview(boolean isDrawEnd, float[] point) {
            boolean even = selectedMenu != null && selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN;
            applyMaskChange(isDrawEnd, !even || !isDrawEnd, point);
        }
    };

    /**
     * When TapGuard.allowTick refuses, only draw-end calls are dropped; in-progress previews still
     * render. The magnifier update is posted to the GL thread after the render request.
     */
    public final void applyMaskChange(boolean isDrawEnd, boolean useActiveView, float[] point) {
        if (!TapGuard.allowTick(41L)) {
            if (isDrawEnd) {
                return;
            }
        }

        requestRender();

        if (useActiveView) {
            refreshMaskBitmap();
        }

        imageEditor.getBodySmoothFilter().postToGlThread(() -> applyMagnifier(isDrawEnd, point));
    }

    /**
     * Hides both overlays first, then in manual mode shows only the one that matches selectedMenu.
     */
    public final void updateMaskVisibility(boolean manualMode) {
        if (smoothMaskView != null) {
            smoothMaskView.setVisibility(View.GONE);
        }
        if (evenMaskView != null) {
            evenMaskView.setVisibility(View.GONE);
        }
        if (!manualMode || selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH && smoothMaskView != null) {
            smoothMaskView.setVisibility(View.VISIBLE);
        } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN && evenMaskView != null) {
            evenMaskView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null in auto mode or with no selection, so the callers that upload textures, draw
     * the cursor or flash the path do nothing in auto mode.
     */
    public final MaskControlView getActiveMaskView() {
        MaskControlView activeView = null;
        if (!autoMode && selectedMenu != null) {
            if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
                activeView = smoothMaskView;
            } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
                activeView = evenMaskView;
            }
        }
        return activeView;
    }

    /**
     * Unlike getActiveMaskView, this ignores autoMode.
     */
    public final BaseControlView getActiveControlView() {
        if (selectedMenu == null) {
            return null;
        }
        if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
            return smoothMaskView;
        }
        if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
            return evenMaskView;
        }
        return null;
    }

    public final void refreshProVisibility() {
        updateProVisibility(false);
    }

    /**
     * The pro tip is shown when hasProRound finds a pro usage and the feature is not open; the
     * adapter is refreshed only while visible, so the usedPro flags set by hasProRound reach the
     * menu items. The invalidate argument is not read.
     */
    public final void updateProVisibility(boolean invalidate) {
        proTipVisible = hasProRound() && !VipManager.getInstance().isFeatureOpen();
        activity.updateProState(51, proTipVisible);

        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each bean in autoMenus has usedPro cleared first; pro beans are then matched against every
     * pooled round. An auto even intensity above 0 sets smoothProChecked and, in auto mode,
     * usedPro. A manual even intensity with at least one stroke sets evenProChecked and, in manual
     * mode, usedPro. The inner loop stops once both flags are set. If autoMenus has no pro bean,
     * the result is false.
     */
    public final boolean hasProRound() {
        boolean smoothProChecked = false;
        boolean evenProChecked = false;
        List<EditRound<RoundSmoothBodyInfo>> roundList = RoundPool.getInstance().getSmoothBodyEditRoundList();

        for (MenuBean bean : autoMenus) {
            bean.usedPro = false;
            if (!bean.proBean()) {
                continue;
            }
            for (EditRound<RoundSmoothBodyInfo> round : roundList) {
                if (round == null || round.editInfo == null) {
                    continue;
                }
                if (round.editInfo.autoEvenIntensity > 0.0f) {
                    if (autoMode) {
                        bean.usedPro = true;
                    }
                    smoothProChecked = true;
                }
                if (round.editInfo.manualEvenIntensity > 0.0f && !round.editInfo.evenInfoBeans.isEmpty()) {
                    if (!autoMode) {
                        bean.usedPro = true;
                    }
                    evenProChecked = true;
                }
                if (smoothProChecked && evenProChecked) {
                    break;
                }
            }
        }

        return smoothProChecked || evenProChecked;
    }

    /**
     * With create false this only reads; with create true a round is created if needed, and a
     * missing info is filled through getOrCreateSmoothInfo.
     */
    public final RoundSmoothBodyInfo getSmoothInfo(boolean create) {
        EditRound<RoundSmoothBodyInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        RoundSmoothBodyInfo info = round.editInfo;
        if (info == null && create) {
            info = getOrCreateSmoothInfo();
        }
        return info;
    }

    /**
     * Always assigns a new object to round.editInfo: either existingInfo.instanceCopy() or a fresh
     * info with the round's id. The getSmoothInfo(false) call cannot recurse back here.
     */
    public final RoundSmoothBodyInfo getOrCreateSmoothInfo() {
        EditRound<RoundSmoothBodyInfo> round = getCurrentRound(true);
        RoundSmoothBodyInfo info = new RoundSmoothBodyInfo(round.id);
        RoundSmoothBodyInfo existingInfo = getSmoothInfo(false);
        if (existingInfo != null) {
            info = existingInfo.instanceCopy();
        }
        round.editInfo = info;
        return info;
    }

    /**
     * Swaps to the auto menus and sliders. If manual work is not yet in the baseline, the baseline
     * is snapshotted and stepStack is reset to it, so undo cannot step back into the manual
     * session. When segment assets are missing, the download starts with detectSegment and
     * switchToManualMode as its callbacks.
     */
    public void switchToAutoMode() {
        if (autoMode) {
            return;
        }
        autoMode = true;
        activity.setAutoMode(true);
        syncMenuAdapter();
        syncSeekBars();

        // The check is true after a commit that was never baselined, or when stepStack's pointer
        // has moved past the baseline's pointer.
        if (snapshotPending || stepStack.currentPointer() > baseStepStacker.currentPointer()) {
            snapshotBaseline();
            resetStepStack();
            updateUndoRedo();
            ToastUtils.showText(activity.getString(R.string.text_manual_panel_manual_saved));
        }

        AssetsDeliveryManager assetsManager = AssetsDeliveryManager.getInstance();
        if (!assetsManager.isDownloaded(AssetsType.SEGMENT)) {
            activity.downloadAssets(AssetsType.SEGMENT, this::detectSegment, this::switchToManualMode);
            EventReporter.reportSegmentDownload();
        }
    }

    /**
     * Mirror of switchToAutoMode without the asset download; a toast tells the user that the auto
     * work was kept.
     */
    public void switchToManualMode() {
        if (!autoMode) {
            return;
        }
        autoMode = false;
        activity.setAutoMode(false);
        syncMenuAdapter();
        syncSeekBars();

        if (snapshotPending || stepStack.currentPointer() > baseStepStacker.currentPointer()) {
            snapshotBaseline();
            resetStepStack();
            updateUndoRedo();
            ToastUtils.showText(activity.getString(R.string.text_manual_panel_auto_saved));
        }
    }

    /**
     * Loads the list for the current mode, then both marks and triggers selection of the
     * remembered position.
     */
    public final void syncMenuAdapter() {
        if (menuAdapter == null) {
            return;
        }
        if (autoMode) {
            menuAdapter.setData(autoMenus);
            menuAdapter.changeSelectPosition(autoSelectedIndex);
            menuAdapter.callSelectPosition(autoSelectedIndex);
        } else {
            menuAdapter.setData(manualMenus);
            menuAdapter.changeSelectPosition(manualSelectedIndex);
            menuAdapter.callSelectPosition(manualSelectedIndex);
        }
    }

    /**
     * Commits a step only when the round info can be obtained or created.
     */
    public final void refreshAutoIntensity() {
        RoundSmoothBodyInfo info = getSmoothInfo(true);
        if (info == null) {
            return;
        }
        commitSmoothRound();
    }

    /**
     * In manual mode the active overlay's path is shown and hidden again after 700 ms. In auto
     * mode the matching auto effect is switched on and switched off after 700 ms, unless its
     * intensity equals 0.
     */
    public final void updateModeHint(boolean fromAuto) {
        MaskControlView activeView = getActiveMaskView();
        if (activeView != null) {
            if (fromAuto) {
                activeView.setShowPath(false);
            } else {
                activeView.setShowPath(true);
                activeView.postDelayed(() -> activeView.setShowPath(false), 700L);
            }
        }

        if (!fromAuto) {
            return;
        }
        RoundSmoothBodyInfo info = getSmoothInfo(false);
        if (selectedMenu != null && info != null) {
            if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
                if (GeometryUtil.isEqual(info.autoSmoothIntensity, 0.0f)) {
                    return;
                }
                imageEditor.getBodySmoothFilter().setAutoSmoothEnabledAsync(true);
                ThreadUtils.runDelayed(this::hideSmoothEffect, 700L);
            } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
                if (GeometryUtil.isEqual(info.autoEvenIntensity, 0.0f)) {
                    return;
                }
                imageEditor.getBodySmoothFilter().setAutoEvenEnabledAsync(true);
                ThreadUtils.runDelayed(this::hideEvenEffect, 700L);
            }
        }
    }

    /**
     * Only manual mode uses this. The progress is saved per menu and mapped linearly into the
     * radius range, so progress 25 gives a radius a quarter of the way from RADIUS_MIN to
     * RADIUS_MAX; show toggles the brush circle.
     */
    public final void setSmoothRadius(int progress, boolean show) {
        if (autoMode || selectedMenu == null) {
            return;
        }
        RoundSmoothBodyInfo info = getSmoothInfo(true);
        if (info == null) {
            return;
        }

        BaseMaskControlView maskView = null;
        if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
            manualProgress[0] = progress;
            maskView = smoothMaskView;
        } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
            manualProgress[1] = progress;
            maskView = evenMaskView;
        }

        if (maskView != null) {
            maskView.setRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * progress / 100.0f);
            maskView.setDrawRadius(show);
        }
    }

    /**
     * Sets whichever of the four intensities matches the mode and menu. For example, with a max of
     * 100, progress 40 in auto mode on the even menu gives autoEvenIntensity 0.4. The immediate
     * argument is not read.
     */
    public final void setEvenIntensity(int progress, boolean immediate) {
        if (selectedMenu == null) {
            return;
        }
        float intensity = progress * 1.0f / degreeSeekBar.getMax();
        RoundSmoothBodyInfo info = getSmoothInfo(true);
        if (info == null) {
            return;
        }

        if (autoMode) {
            if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
                info.autoSmoothIntensity = intensity;
            } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
                info.autoEvenIntensity = intensity;
            }
        } else {
            if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH) {
                info.manualSmoothIntensity = intensity;
            } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN) {
                info.manualEvenIntensity = intensity;
            }
        }

        requestRender();
    }

    /**
     * Progress 50 maps to the midpoint of RADIUS_MIN..RADIUS_MAX for both overlays; menuAdapter
     * must already exist, because the call at the end uses it.
     */
    public final void resetRadius() {
        radiusSeekBar.setProgress(50);
        float radius = EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * 50.0f / 100.0f;
        if (smoothMaskView != null) {
            smoothMaskView.setRadius(radius);
        }
        if (evenMaskView != null) {
            evenMaskView.setRadius(radius);
        }
        menuAdapter.callSelectPosition(0);
    }

    /**
     * In manual mode the overlay for the selected menu receives its saved progress, pencil or
     * eraser state and visibility; in auto mode nothing changes.
     */
    public final void applySelectedRadius() {
        if (selectedMenu == null) {
            return;
        }
        int progress = 50;
        BaseMaskControlView selectedView = null;

        if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_SMOOTH && !autoMode && smoothMaskView != null) {
            progress = manualProgress[0];
            selectedView = smoothMaskView;
            if (selectedMenu instanceof PencilEraserMenuBean) {
                smoothMaskView.setPencil(((PencilEraserMenuBean) selectedMenu).isSelectPencil());
            }
            smoothMaskView.setVisibility(View.VISIBLE);
        } else if (selectedMenu.id == MenuConst.MENU_SMOOTH_BODY_EVEN && !autoMode && evenMaskView != null) {
            progress = manualProgress[1];
            selectedView = evenMaskView;
            if (selectedMenu instanceof PencilEraserMenuBean) {
                evenMaskView.setPencil(((PencilEraserMenuBean) selectedMenu).isSelectPencil());
            }
            evenMaskView.setVisibility(View.VISIBLE);
        }

        if (selectedView != null) {
            float radius = EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * progress / 100.0f;
            selectedView.setRadius(radius);
        }
    }

    /**
     * Each overlay is created once, full-size in the container, after the zoom controller is set
     * up from the post pass's four viewport values; both use maskListener and differ only in mask
     * color.
     */
    public final void initMaskViews() {
        if (smoothMaskView == null) {
            int[] rect = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(rect[0], rect[1], rect[2], rect[3]);

            smoothMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            smoothMaskView.setTransformHelper(activity.getZoomController());
            getContainer().addView(smoothMaskView, params);
            smoothMaskView.setMaskColor(Color.parseColor("#FF380D"));
            smoothMaskView.setOnDrawControlListener(maskListener);
        }

        if (evenMaskView == null) {
            int[] rect = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(rect[0], rect[1], rect[2], rect[3]);

            evenMaskView = new MaskControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            evenMaskView.setTransformHelper(activity.getZoomController());
            getContainer().addView(evenMaskView, params);
            evenMaskView.setMaskColor(Color.parseColor("#FFDA57"));
            evenMaskView.setOnDrawControlListener(maskListener);
        }
    }

    /**
     * Called on every onShow so recycled overlays get fresh bitmaps.
     */
    public final void createMaskBitmaps() {
        if (smoothMaskView != null) {
            smoothMaskView.createMaskBitmap();
        }
        if (evenMaskView != null) {
            evenMaskView.createMaskBitmap();
        }
    }

    /**
     * Replaces stepStack with the baseline entries.
     */
    public final void resetStepStack() {
        stepStack.clear();
        stepStack.pushAll(baseStepStacker);
    }

    /**
     * Enables undo and redo from the position of stepStack.
     */
    public final void updateUndoRedo() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Queues uploads of both overlays on the draw queue, so the filter matches restored strokes
     * after undo or redo.
     */
    public final void refreshMaskBitmaps() {
        if (smoothMaskView != null) {
            imageEditor.runOnDraw(this::applySmoothBitmapFromView);
        }
        if (evenMaskView != null) {
            imageEditor.runOnDraw(this::applyEvenBitmapFromView);
        }
    }

    /**
     * Uploads only the active overlay; nothing is uploaded in auto mode.
     */
    public final void refreshMaskBitmap() {
        MaskControlView activeView = getActiveMaskView();
        if (activeView == null) {
            return;
        }

        if (activeView == smoothMaskView) {
            imageEditor.runOnDraw(() -> applySmoothBitmap(activeView));
        } else if (activeView == evenMaskView) {
            imageEditor.runOnDraw(() -> applyEvenBitmap(activeView));
        }
    }

    /**
     * Loads the round's stroke lists into the overlays so that painted masks match the restored
     * info; auto mode skips this.
     */
    public final void syncMaskLists() {
        if (autoMode) {
            return;
        }

        RoundSmoothBodyInfo info = getSmoothInfo(true);
        if (info == null) {
            return;
        }

        List<MaskDrawInfo> smoothList = info.getSmoothInfoBeans();
        List<MaskDrawInfo> evenList = info.getEvenInfoBeans();

        if (smoothMaskView != null) {
            smoothMaskView.setMaskInfoBeanList(smoothList);
        }
        if (evenMaskView != null) {
            evenMaskView.setMaskInfoBeanList(evenList);
        }
    }

    /**
     * Queued by restoreVisibility; releases the filter and magnifier and TextureRenderer.
     */
    private void resetEffects() {
        imageEditor.getBodySmoothFilter().scheduleRelease();
        imageEditor.getMagnifier().scheduleRelease();
        TextureRenderer.release();
    }

    /**
     * Download callback; it ignores completion if the panel has become inactive in the meantime.
     */
    private void detectSegment() {
        if (isInactive()) {
            return;
        }
        runDetect(DetectData.InfoType.SEGMENT, null, true);
    }

    /**
     * Shows the brush circle on the active overlay after the view's next layout pass and hides it
     * 300 ms later; with show false it only hides the circle.
     */
    public final void setEvenDrawRadius(boolean show) {
        MaskControlView view = getActiveMaskView();
        if (view != null) {
            view.post(() -> {
                view.setDrawRadius(show);
                if (!show) {
                    return;
                }
                ThreadUtils.runDelayed(() -> {
                    if (view != null) {
                        view.setDrawRadius(false);
                    }
                }, 300L);
            });
        }
    }

    /**
     * The first update of a stroke appends a MaskDrawInfo built from the current points and paint;
     * later updates rewrite the last entry, so a stroke stays a single entry however often
     * onDrawEnd fires.
     */
    public final void updateSmoothMask(boolean firstUpdate) {
        BaseMaskControlView maskView;
        RoundSmoothBodyInfo info = getSmoothInfo(true);
        if (info == null || (maskView = smoothMaskView) == null) {
            return;
        }
        if (firstUpdate) {
            info.addSmoothInfoBean(new MaskDrawInfo(maskView.getCurrentPointFList(), smoothMaskView.getPaint()));
        } else {
            info.updateLastSmoothInfoBeans(maskView.getCurrentPointFList(), smoothMaskView.getPaint());
        }
    }

    /**
     * Even counterpart of updateSmoothMask, writing into the even stroke list.
     */
    public final void updateEvenMask(boolean firstUpdate) {
        BaseMaskControlView maskView;
        RoundSmoothBodyInfo info = getSmoothInfo(true);
        if (info == null || (maskView = evenMaskView) == null) {
            return;
        }
        if (firstUpdate) {
            info.addEvenInfoBean(new MaskDrawInfo(maskView.getCurrentPointFList(), evenMaskView.getPaint()));
        } else {
            info.updateLastEvenInfoBeans(maskView.getCurrentPointFList(), evenMaskView.getPaint());
        }
    }

    /**
     * Draws the magnifier content: the active overlay's cursor circle, scaled from viewport
     * coordinates.
     */
    public final MagnifierRenderer.MagnifierListener magnifierListener = new MagnifierRenderer.MagnifierListener() {
        @Override
        public void onLayoutChanged(RectF viewportRect) {
            RectUtils.notifyRect(this, viewportRect);
        }

        @Override
        public void onDrawMagnifier(Canvas canvas, float[] point, RectF viewportRect) {
            // Scaling by canvas size over viewport size maps viewport coordinates onto the
            // magnifier canvas; a 200 px canvas over a 100 px wide viewport gives a scale of 2,
            // after the translate moves the viewport's left edge to 0.
            float centerX = point[0];
            float centerY = point[1];
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            int saveCount = canvas.save();
            canvas.scale(canvas.getWidth() / viewportRect.width(), canvas.getHeight() / viewportRect.height());
            canvas.translate(-viewportRect.left, -viewportRect.top);

            MaskControlView activeView = getActiveMaskView();
            if (activeView != null) {
                activeView.drawCursorCircle(canvas, centerX, centerY);
            }

            canvas.restoreToCount(saveCount);
        }
    };
}
