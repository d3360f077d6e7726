/*
 * Runs the body reshape panel of an image editor. A menu of brush modes (reshape, refine, resize,
 * restore, freeze) drives two overlay views placed over the image: one turns finger moves into
 * warp commands for the editor's reshape filter, and the other paints a freeze mask. After each
 * stroke, the warp data is read on the filter's GL thread, saved through ReshapeCache, and the
 * resulting file path is stored in the round's RoundReshapeInfo. A copy of the round is then
 * pushed onto one of two undo stacks: reshapeSteps for warp modes and maskSteps for mask modes.
 * Undo and redo walk whichever stack getActiveStepper picks, write the round back into RoundPool
 * and reload the cached data. Filter reads go through postToGlThread and view updates return via
 * ThreadUtils.runOnUiThread, and most callbacks stop once the panel is hidden.
 */
package app.image.edit.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.RemodeAdapter;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.MultiStateMenuBean;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Reshape;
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
import com.weltetec.xt.model.image.RoundReshapeInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.guide.ReshapeGuideView;
import com.weltetec.xt.view.manual.ReshapeControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.ReshapeMaskControlView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;
import com.prilaren.jni.retouch.PMRetouchUtil;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;
import app.billing.EventReporter;
import app.billing.ReshapeCache;
import app.billing.TextureRenderer;
import app.billing.VipManager;
import app.ui.binding.ResizeRemodeBinding;
import app.filter.round.EditBackgroundPass;
import app.filter.round.MagnifierRenderer;
import app.filter.round.RectUtils;
import app.edit.panel.RoundEditBase;
import app.portrait.face.PortraitFaceUtil;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.view.BubbleTextFormatter;
import app.beauty.menu.ZoomController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * RESHAPE EDIT PANEL
 */
public class ReshapePanel extends RoundEditBase<RoundReshapeInfo> {
    /**
     * current reshape type
     */
    public Reshape reshapeType = Reshape.RESHAPE;
    /**
     * reshape type to restore when returning to the main menu
     */
    public Reshape savedType = reshapeType;
    /**
     * reshape undo steps
     */
    public StepStacker<FuncStep<RoundReshapeInfo>> reshapeSteps = new StepStacker<>();
    /**
     * mask editing undo steps
     */
    public StepStacker<FuncStep<RoundReshapeInfo>> maskSteps = new StepStacker<>();
    /**
     * temp editing reshape info
     */
    public List<RoundReshapeInfo.ReshapeInfoBean> pendingBeans = new ArrayList<>();
    /**
     * main menus
     */
    public List<MenuBean> menuBeans;
    /**
     * sub menus
     */
    public List<MenuBean> subMenuBeans;
    /**
     * reshape draw view
     */
    public ReshapeControlView reshapeView;
    /**
     * freeze mask view
     */
    public ReshapeMaskControlView maskView;
    /**
     * human body segment bitmap
     */
    public Bitmap segmentBitmap;

    /**
     * need to mark the current editing status
     */
    public boolean pendingFill;
    /**
     * pendingClear and pendingFill are set by setReshapeType from the chosen menu type, and
     * pendingErase by prepareEraseMode. commitBean stores all three in the next ReshapeInfoBean
     * and then resets them to false, so each flag applies to one stroke only.
     */
    public boolean pendingClear;
    public boolean pendingErase;
    /**
     * Set by updateUndoState: true when a pro freeze was used while the feature is not open.
     * isPreviewing returns it.
     */
    public boolean proUsed;
    /**
     * Set when segmentation yields no bitmap. prepareEraseMode then falls back to manual freeze
     * with a toast instead of segmenting again. restoreVisibility clears it, so the next visit
     * retries.
     */
    public boolean identifyFailed;
    /**
     * True from the moment the resize guide is scheduled until step 2 of the guide finishes. While
     * it is set, isDetached returns true.
     */
    public boolean resizeTutorialPending;
    /**
     * Either 1 or 2. Step 1 shows the tip and lets the switch be clicked; step 2 also highlights
     * the menu item, the tip and the switch.
     */
    public int guideStep = 1;
    /**
     * True while the freeze sub menu is open. The next tap on toggleButton then returns to the
     * main menu instead of cancelling the whole edit.
     */
    public boolean pendingCancel = false;

    // -- view
    public ResizeRemodeBinding viewBinding;
    public AdjustBubbleSeekBar sizeSeekBar;
    public RecyclerView menuRecycler;
    public RemodeAdapter menuAdapter;
    public ConstraintLayout resizeLayout;
    /**
     * closeButton is the activity's confirm button and toggleButton its cancel button, both taken
     * over in onViewCreated; tabLeft is the binding's area view and tabRight its picture view.
     */
    public ImageView closeButton;
    public ImageView toggleButton;
    public TextView tipText;
    public SwitchCompat resizeSwitch;
    public TextView tabLeft;
    public TextView tabRight;

    public ReshapePanel(ImageEditActivity a) {
        // Passes the FACE info type to the base class.
        super(a, DetectData.InfoType.FACE);
    }

    @Override
    public int getLayoutId() {
        // Returns a view id from R.id rather than a layout resource.
        return R.id.stub_remode_panel;
    }

    @Override
    public int getFuncType() {
        return FuncType.RESHAPE;
    }

    @Override
    public void onViewCreated() {
        // Caches the bound views and borrows the activity's tip view and its confirm and cancel
        // buttons. initPanel builds the seek bar and menu before bindListeners attaches the button
        // and switch listeners.
        viewBinding = ResizeRemodeBinding.bind(contentView);
        sizeSeekBar = viewBinding.sbRemode;
        menuRecycler = viewBinding.rvRemode;
        resizeLayout = viewBinding.clResizeChooseArea;
        resizeSwitch = viewBinding.switchView;
        tabRight = viewBinding.tvPicture;
        tabLeft = viewBinding.tvArea;
        tipText = activity.tipView;
        closeButton = activity.confirmButton;
        toggleButton = activity.cancelButton;
        initPanel();
        bindListeners();
    }

    @Override
    public Tutorials getTutorial() {
        // Only FREEZE gets the freeze tutorial; every other type, including ERASE, gets the remold
        // tutorial.
        if (reshapeType == Reshape.FREEZE) {
            return Tutorials.FREEZE;
        }
        return Tutorials.REMOLD;
    }

    @Override
    public void onRootReady() {
        // refreshMenuState touches the adapter and menu list, so it waits until the panel view
        // exists.
        if (isViewInflated()) {
            refreshMenuState();
        }
    }

    /**
     * Both histories are emptied at edit start and finish, so undo never reaches steps from an
     * earlier session.
     */
    public final void clearStacks() {
        reshapeSteps.clear();
        maskSteps.clear();
    }

    public final void syncPointer() {
        // Queues the current edit id as the round the reshape filter renders.
        imageEditor.getReshapeFilter().queueRoundId(getEditId());
    }


    public final void setPanelVisible(boolean visible) {
        // Uses GONE here, while setMaskVisible uses INVISIBLE. drawListener and
        // setRadiusByProgress test the mask view for VISIBLE to decide which overlay is active.
        if (reshapeView != null) {
            reshapeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void setMaskVisible(boolean visible) {
        if (maskView == null) {
            return;
        }
        maskView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setResizeVisible(boolean visible) {
        resizeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the GL thread, posted from restoreVisibility, because it frees the renderer, filter
     * and magnifier resources.
     */
    private void clearEditorState() {
        TextureRenderer.release();
        imageEditor.getReshapeFilter().releaseResources();
        imageEditor.getMagnifier().scheduleRelease();
    }

    /**
     * Reapplies the current round after an undo or redo. In warp modes, it loads the cached warp
     * data for the round's file path, hands it to the filter, replaces the beans with a copy of
     * pendingBeans and records isDifferentFrom as usedReshape. In mask modes, it reads the filter
     * data on the GL thread, saves it to a new cache file, stores that path, and takes
     * pendingBeans from a copy of the info's beans. Both branches end in applyRoundChange.
     */
    public void saveCurrentInfo() {
        // The info is captured before the asynchronous work, and the callbacks below write into
        // this same object.
        RoundReshapeInfo info = getRoundInfo(true);
        if (Reshape.editReshape(reshapeType)) {
            if (info != null) {
                showLoading(true);
                ReshapeCache.loadCache(info.getFilePath(),
                        (filePath, argbData) -> {
                            ThreadUtils.runOnUiThread(
                                    () -> {
                                        // Results that arrive after the panel is hidden are
                                        // dropped.
                                        if (!isViewVisible()) {
                                            return;
                                        }
                                        showLoading(false);
                                        imageEditor.getReshapeFilter().queueData(argbData);
                                        info.setReshapeInfoBeans(RoundReshapeInfo.instanceCopyBean(pendingBeans));
                                        boolean previewing =
                                                imageEditor.getReshapeFilter().isDifferentFrom(argbData);
                                        info.setUsedReshape(previewing);
                                        applyRoundChange();
                                    });
                        });
            }
        } else { // store mask status
            if (info != null && imageEditor != null) {
                showLoading(true);
                // getData is read on the GL thread, and the UI work is reached only through the
                // save callback.
                imageEditor.getReshapeFilter().postToGlThread(
                        () -> {
                            byte[] argbData = imageEditor.getReshapeFilter().getData();
                            ReshapeCache.saveCache(
                                    argbData,
                                    (filePath, compressedArgbData) -> {
                                        ThreadUtils.runOnUiThread(
                                                () -> {
                                                    if (!isViewVisible()) {
                                                        return;
                                                    }
                                                    showLoading(false);
                                                    info.setFilePath(filePath);
                                                    boolean previewing =
                                                            imageEditor.getReshapeFilter().isDifferentFrom(argbData);
                                                    info.setUsedReshape(previewing);
                                                    // pendingBeans is replaced by a copy, so later
                                                    // stroke edits do not reach the info stored in the
                                                    // round.
                                                    pendingBeans = info.instanceCopyBean();
                                                    applyRoundChange();
                                                });
                                    });
                        });
            }
        }
    }


    /**
     * Built once and reused on later shows; restoreVisibility only hides it. It is added full size
     * to the container and shares the activity's zoom controller. resetRadius runs after it is
     * attached so the brush radii start at their defaults.
     */
    public final void createReshapeView() {
        if (reshapeView != null) {
            return;
        }
        reshapeView = new ReshapeControlView(activity);
        FrameLayout.LayoutParams Params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        reshapeView.setTransformHelper(activity.getZoomController());
        reshapeView.setVisibility(View.VISIBLE);
        reshapeView.setReshapeType(reshapeType);
        getContainer().addView(reshapeView, Params);
        resetRadius();
        reshapeView.setOnReshapeListener(reshapeListener);
    }

    /**
     * Built once and left invisible until enterReshapeMode. Its drawable bounds are copied from
     * the image display rect at creation time.
     */
    public final void createMaskView() {
        if (maskView != null) {
            return;
        }
        maskView = new ReshapeMaskControlView(activity);
        FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        maskView.setTransformHelper(activity.getZoomController());
        setMaskVisible(false);
        getContainer().addView(maskView, maskParams);
        maskView.setOnDrawControlListener(maskListener);
        // set mask bounds
        ZoomController transform = activity.zoomController;
        // The rect is read once here, and nothing in this class updates the mask bounds later.
        RectF imageRect = transform.getDisplayRect();
        float r = imageRect.right;
        float b = imageRect.bottom;
        float l = imageRect.left;
        float t = imageRect.top;
        maskView.setReshapeRect(l, t, r, b);
    }

    /**
     * FILL and CLEAR are one-shot actions. Their flags are taken from the requested type before it
     * is remapped to ERASE or FREEZE, and only the remapped type is stored. Example: CLEAR sets
     * pendingClear true and pendingFill false, and both views switch to FREEZE. The resize layout
     * shows only for resize types. The undo buttons, resize badge, seek bar and tip text are then
     * refreshed for the new type. pendingErase is not touched here.
     */
    public final void setReshapeType(Reshape type) {
        setResizeVisible(Reshape.isResize(type));
        pendingClear = Reshape.isClear(type);
        pendingFill = Reshape.isFill(type);
        if (Reshape.isFill(type)) {
            type = Reshape.ERASE;
        } else if (Reshape.isClear(type)) {
            type = Reshape.FREEZE;
        }
        reshapeType = type;
        if (reshapeView != null) {
            reshapeView.setReshapeType(type);
        }
        if (maskView != null) {
            maskView.setReshapeType(reshapeType);
        }
        updateUndoButtons();
        updateResizeBadge();
        syncSeekBar();
        updateTipText();
    }

    @Override
    public void onEditStart() {
        // Both edit start and finish drop the panel's histories and recompute the pro state.
        clearStacks();
        refreshMenuState();
    }

    @Override
    public void onEditFinish() {
        clearStacks();
        refreshMenuState();
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }
        // The save is reported only if the panel was ever inflated.
        EventReporter.reportReshapeSaved();
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (imageEditor == null) {
            return;
        }
        // Round id -1 is queued while a finger is down and the edit id again on release. Moves and
        // other actions leave the queued id unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getReshapeFilter().queueRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getReshapeFilter().queueRoundId(getEditId());
        }
    }

    @Override
    public void onEditCancel() {
        // Called on cancel; clears the pending beans and, when no undo is left, the round's beans.
        resetRoundInfo();
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Uses queueSetRoundId, not the queueRoundId used elsewhere, with -1.
            imageEditor.getReshapeFilter().queueSetRoundId(-1);
        }
    }

    @Override
    public void onShow() {
        // Order matters here. The filter is enabled and taken out of refine mode first. Both
        // overlays are created before resetMaskState, which needs maskView. pushRoundStep then
        // records the current round as the first entry of each stack; since canUndo requires a
        // pointer above 0, that baseline can never be undone. Both pushes are posted to the GL
        // thread, so they run after the synchronous resets below.
        super.onShow();
        if (resizeSwitch != null) {
            // The switch is unchecked on every show. updateTabStyle reads the switch rather than
            // its argument, so the picture tab is selected.
            resizeSwitch.setChecked(false);
        }
        imageEditor.getReshapeFilter().setEnabled(true);
        imageEditor.getReshapeFilter().queueRefineMode(false);
        createReshapeView();
        createMaskView();
        setResizeVisible(false);
        updateTabStyle(false);
        resetMaskState();
        syncTransformLater();
        pushRoundStep(reshapeSteps);
        pushRoundStep(maskSteps);
        syncPointer();
        resetRound();
        resetRadius();
        refreshMenuData();
        updateUndoButtons();
        refreshMenuState();
        syncSeekBar();
        updateTipText();
        setPanelVisible(true);
        postCircleVisible(true);
    }

    public final void resetMaskState() {
        if (maskView != null) {
            // Gives the mask view a new mask bitmap, so each show begins with a blank freeze mask.
            maskView.createMaskBitmap();
        }
    }

    public final void syncTransformLater() {
        // TextureRenderer.init runs on the GL thread because it sets up rendering state from the
        // zoom controller.
        imageEditor.getReshapeFilter().postToGlThread(this::syncTransformHelper);
    }

    private void syncTransformHelper() {
        TextureRenderer.init(activity.getZoomController());
    }

    public final void pushRoundStep(StepStacker<FuncStep<RoundReshapeInfo>> stepStacker) {
        // Starts the step-recording chain. The round is looked up on the UI thread. restoreRound
        // then runs on the GL thread, saveRoundInEditor back on the UI thread, saveReshapeBeans on
        // the GL thread, and saveRoundCopy finally on the UI thread, where the step is pushed. A
        // missing round takes the shorter saveStep path.
        EditRound<RoundReshapeInfo> round = RoundPool.getInstance().findReshapeRound(getEditId());
        imageEditor.getReshapeFilter().postToGlThread(() -> restoreRound(round, stepStacker));
    }

    private void saveRoundInEditor(EditRound<RoundReshapeInfo> round, StepStacker<FuncStep<RoundReshapeInfo>> stepStacker) {
        // Second GL hop, needed because the mask content check in saveReshapeBeans is started from
        // the GL thread.
        imageEditor.getReshapeFilter().postToGlThread(() -> saveReshapeBeans(round, stepStacker));
    }

    private void saveReshapeBeans(EditRound<RoundReshapeInfo> round, StepStacker<FuncStep<RoundReshapeInfo>> stackerMap) {
        // The callback's answer, whether the mask has content, becomes the reshaped flag stored as
        // usedFreeze on the step.
        maskView.checkHasContent(round.editInfo.getReshapeInfoBeans(), res -> saveRoundAsync(round, stackerMap, res));
    }

    private void saveRoundAsync(EditRound<RoundReshapeInfo> round,
                                StepStacker<FuncStep<RoundReshapeInfo>> stepStacker, boolean reshaped) {
        // The mask check may answer on another thread, so the push is moved back to the UI thread.
        ThreadUtils.runOnUiThread(() -> saveRoundCopy(round, reshaped, stepStacker));
    }

    private void saveRoundCopy(EditRound<RoundReshapeInfo> round, boolean reshaped,
                               StepStacker<FuncStep<RoundReshapeInfo>> stepStacker) {
        // Steps that finish after the panel is hidden or the activity is gone are not pushed.
        if (!isViewVisible() || isActivityInvalid()) {
            return;
        }
        if (round.editInfo != null && !round.editInfo.getReshapeInfoBeans().isEmpty()) {
            // mark whether this record uses freeze
            List<RoundReshapeInfo.ReshapeInfoBean> beans = round.editInfo.getReshapeInfoBeans();
            // Only the newest bean is marked, so each bean records whether the mask had content
            // when its stroke was committed.
            RoundReshapeInfo.ReshapeInfoBean bean = beans.get(beans.size() - 1);
            bean.setUsedFreeze(reshaped);
        }
        // The stack stores a copy, so later strokes that change the live round do not change this
        // history entry.
        EditRound<RoundReshapeInfo> copy = round.instanceCopy();
        pendingBeans = round.editInfo.instanceCopyBean();
        pushStep(stepStacker, copy, reshaped);
    }

    /**
     * Pushes a step with a null round. restoreStep treats that as no round and deletes the current
     * one.
     */
    private void saveStep(StepStacker<FuncStep<RoundReshapeInfo>> stepStacker) {
        pushStep(stepStacker, null, false);
    }

    public final void pushStep(StepStacker<FuncStep<RoundReshapeInfo>> stepStacker,
                               EditRound<RoundReshapeInfo> round, boolean usedFreeze) {
        // usedFreeze is written on the copy about to be stored. isFreezeStep later reads this flag
        // to find freeze steps.
        if (round != null && round.editInfo != null) {
            round.editInfo.setUsedFreeze(usedFreeze);
        }
        // The step records EditStatus.selectedFace together with the round copy.
        stepStacker.push(new FuncStep<>(FuncType.RESHAPE, round, EditStatus.selectedFace));
        updateUndoButtons();
        updateUndoState(false);
    }

    private void setMaskEnabled() {
        // Queued by prepareEraseMode 300 ms after turning the same flag off, so the refined output
        // is switched back on after a short delay.
        imageEditor.getReshapeFilter().queueRefined(true);
    }

    public final void enterReshapeMode() {
        // Shows the mask and puts the filter in refine mode. The preview is refreshed through
        // maskView.post, after the view's pending layout. The confirm button is hidden until
        // resetToMenu shows it again.
        setMaskVisible(true);
        imageEditor.getReshapeFilter().queueRefineMode(true);
        if (maskView != null) {
            maskView.post(this::refreshPreviewLater);
        }
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void refreshPreviewLater() {
        refreshMaskPreview(true);
    }

    private void restoreRound(EditRound<RoundReshapeInfo> round, StepStacker<FuncStep<RoundReshapeInfo>> stackerMap) {
        // Runs on the GL thread, so isModified reflects the filter's state after the stroke.
        if (round != null && round.editInfo != null) {
            round.editInfo.setUsedReshape(imageEditor.getReshapeFilter().isModified());
        }
        if (round == null) {
            ThreadUtils.runOnUiThread(() -> saveStep(stackerMap));
        } else {
            ThreadUtils.runOnUiThread(() -> saveRoundInEditor(round, stackerMap));
        }
    }

    public final void postCircleVisible(boolean isShow) {
        // Posted on the view's queue so it runs after pending layout. Showing the circle also
        // schedules hideCircle, so the brush size only flashes for 300 ms.
        if (reshapeView != null) {
            reshapeView.post(() -> {
                setCircleVisible(isShow);
            });
        }
    }

    private void setCircleVisible(boolean isShow) {
        reshapeView.setShowCircle(isShow);
        if (!isShow) {
            reshapeView.setShowCircle(false);
        } else {
            ThreadUtils.runOnUiThreadDelayed(this::hideCircle, 300L);
        }
    }

    private void hideCircle() {
        if (reshapeView != null) {
            reshapeView.setShowCircle(false);
        }
    }

    public final void showGuideForStep(int step) {
        // guideStep is stored even when the tutorial was already shown. Otherwise the pending flag
        // is raised and the resize guide is scheduled 200 ms later.
        guideStep = step;
        if (EditStatus.showedReshapeResizeTutorial) {
            return;
        }
        resizeTutorialPending = true;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            showResizeGuide(step);
        }, 200);
    }

    private void showGuide() {
        if (isActivityInvalid()) {
            return;
        }

        // Takes the laid-out child at index 2. This matches menu position 2, the resize item, only
        // while the list sits at its start.
        View menu = menuRecycler.getChildAt(2);
        HighlightView.HighlightItem menuHighlight =
                new HighlightView.HighlightBuilder().view(menu, HighlightView.HighlightType.Rectangle).cornerRadius(0.1f).build();
        HighlightView.HighlightItem tipHighlight =
                new HighlightView.HighlightBuilder().view(tipText, HighlightView.HighlightType.Rectangle).cornerRadius(0.1f).build();
        HighlightView.HighlightItem switchHighlight =
                new HighlightView.HighlightBuilder().view(resizeSwitch, HighlightView.HighlightType.Circle).build();

        // The three highlights are attached only on step 2. On step 1 the guide shows the finger
        // animation and tip alone.
        final ReshapeGuideView guideView = new ReshapeGuideView(this.activity);
        if (guideStep == 2) {
            guideView.addHighlights(Arrays.asList(menuHighlight, tipHighlight, switchHighlight));
        }

        // While the guide is up, menu clicks and the top buttons are disabled. The switch stays
        // clickable only on step 1.
        menuAdapter.setClickEnabled(false);
        guideView.setMaskColor2(Color.TRANSPARENT).setConsumeTouch(false).show();
        resizeSwitch.setClickable(guideStep == 1);
        guideView.startFingerAnimation();
        setMenuButtonsClickable(false);
        guideView.setTipVisible(guideStep == 1);

        // On step 1, a guide gesture advances to step 2 and shows the resize guide again. On step
        // 2, it re-enables all controls, clears the pending flag and records that the tutorial was
        // shown.
        reshapeView.setOnGuideListener(new ReshapeControlView.GuideListener() {
            @Override
            public void onGuideStart() {
                if (guideStep == 1) {
                    showGuideForStep(++guideStep);
                } else {
                    setMenuButtonsClickable(true);
                    menuAdapter.setClickEnabled(true);
                    resizeSwitch.setClickable(true);
                    resizeTutorialPending = false;
                    EditStatus.setShowedReshapeResizeTutorial();
                }
            }

            @Override
            public void onGuideEnd() {
                guideView.dismiss();
                guideView.clearAnimations();
            }
        });
    }

    /**
     * Shows a pulsing circle around the resize switch with a tip above it. A touch anywhere
     * dismisses it and leads on to showGuide.
     */
    private void showResizeGuide(int step) {
        if (isActivityInvalid()) {
            return;
        }
        // View not laid out yet
        if (menuRecycler.getWidth() == 0) {
            showGuideForStep(step);
            return;
        }
        final View menu = resizeSwitch;
        int[] location = new int[2];
        menu.getLocationOnScreen(location);
        String tip = getString(step == 1 ? R.string.reshape_guid_tip1 : R.string.reshape_guid_tip2);
        HighlightView view = new HighlightView(activity);
        HighlightView.HighlightItem menuHighlight =
                new HighlightView.HighlightBuilder()
                        .view(menu, HighlightView.HighlightType.Circle)
                        .dismissOnTap(false)
                        .build();
        view.addHighlight(menuHighlight)
                .setTouchFilter((x, y) -> onGuideTouch(view, x, y))
                .startPulseAnimation()
                .show();

        // Tips longer than 40 characters get 60 dp of room instead of 50. Example: a 45-character
        // tip with the switch at screen y 1500 gives a top margin of 1500 minus 60 dp in pixels.
        int offsetTop = ScreenUtils.dpToPx(tip.length() > 40 ? 60.0f : 50.0f);
        View childView = LayoutInflater.from(activity).inflate(R.layout.view_guide_reshape1, null);
        view.addView(childView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) childView.getLayoutParams();
        lp.topMargin = location[1] - offsetTop;
        TextView text = childView.findViewById(R.id.tv_tip);
        text.setText(tip);
        childView.setLayoutParams(lp);
    }

    private boolean onGuideTouch(HighlightView highlightView, float x, float y) {
        // Any touch dismisses the highlight, refreshes the tab and tip for the switch state, and
        // schedules the step guide after 200 ms.
        highlightView.dismiss();
        refreshResizeState();
        showGuideDelayed();
        return false;
    }

    public final void showGuideDelayed() {
        ThreadUtils.runOnUiThreadDelayed(this::showGuide, 200L);
    }

    public final void setMenuButtonsClickable(boolean clickable) {
        // All three activity buttons are turned on or off together, so the guide cannot be left
        // through them.
        activity.cancelButton.setClickable(clickable);
        activity.confirmButton.setClickable(clickable);
        activity.tutorialButton.setClickable(clickable);
    }

    public final void bindListeners() {
        // toggleButton is the activity's cancel button and closeButton its confirm button.
        toggleButton.setOnClickListener(this::onTabClick);
        closeButton.setOnClickListener(this::onCloseClick);
        resizeSwitch.setOnCheckedChangeListener(this::onResizeSwitchChanged);
    }

    private void onTabClick(View v) {
        onTabAction();
    }

    private void onCloseClick(View v) {
        activity.clickOpDone();
    }

    public final void onTabAction() {
        // While the freeze sub menu is open, cancel works as back: it restores the cancel icon and
        // the main menu without leaving the edit.
        if (pendingCancel) {
            pendingCancel = false;
            toggleButton.setImageResource(R.drawable.edit_tab_btn_cancel);
            resetToMenu();
            return;
        }
        activity.clickOpCancel();
    }

    @Override
    public void onRoundLoaded(RoundStep roundStep) {
        if (roundStep.round != null) {
            // A copy goes into the pool so later edits in the pool do not change the loaded step's
            // round.
            RoundPool.getInstance().addReshapeRound(roundStep.round.instanceCopy());
        }
        updateUndoState(false);
    }

    private void onResizeSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        refreshResizeState();
    }

    public void refreshResizeState() {
        // Does nothing until the editor exists and reports ready.
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        refreshResizeSwitch();
        updateTipText();
    }

    public void refreshResizeSwitch() {
        updateTabStyle(resizeSwitch.isChecked());
    }

    public final void updateTabStyle(boolean editResize) {
        // The tab is chosen from the switch state: checked selects the left tab, unchecked the
        // right. updateResizeMode then syncs zoom and the badge.
        if (resizeSwitch.isChecked()) {
            selectResizeTab();
        } else {
            selectRemodeTab();
        }
        updateResizeMode();
    }

    public final void createRoundCopy(EditRound<RoundReshapeInfo> round) {
        // The pool always receives a copy. editRound is switched to that copy only while the panel
        // is shown.
        EditRound<RoundReshapeInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addReshapeRound(copy);
        if (isViewVisible()) {
            editRound = copy;
        }
    }

    public final void updateRoundCopy(EditRound<RoundReshapeInfo> round) {
        // Expects a round with the same id to be in the pool already, and replaces only its
        // editInfo with a copy.
        RoundPool.getInstance().findReshapeRound(round.id).editInfo = round.editInfo.instanceCopy();
    }

    public final void initPanel() {
        initSeekBar();
        initMenu();
    }

    @Override
    public void onStepReplaced(EditStep removed, EditStep replaced) {
        // When the panel is hidden, this is a global undo: a reshape step is rolled back in the
        // pool and the previous image is identified again. When the panel is shown, it undoes one
        // entry of the active stack and reloads that entry's cached data.
        if (!isViewVisible()) {
            if ((removed != null) && removed.editType == FuncType.RESHAPE) {
                RoundStep<RoundReshapeInfo> removedStep = (RoundStep) removed;
                restoreFromStep(removedStep, (RoundStep) replaced);
                refreshMenuState();
            }
            return;
        }
        // recover state
        FuncStep<RoundReshapeInfo> step = getActiveStepper().prev();
        restoreStep(step);
        saveCurrentInfo();
    }

    public final void restoreFromStep(RoundStep<RoundReshapeInfo> step, RoundStep lastStep) {
        // Segmentation is restarted for the previous step's image. Without one, the pre pass
        // texture is cleared instead.
        if (lastStep != null && lastStep.roundImage != null) {
            startIdentify(lastStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        // A null step means the undo went past the first reshape step, so every reshape round is
        // dropped.
        if (step == null) {
            RoundPool.getInstance().clearReshapeRound();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteReshapeRound(step.round.id);
        }
    }

    private void refreshMaskBeans() {
        RoundReshapeInfo roundInfo = getRoundInfo(true);
        // Checks whether the mask still has content. An empty mask removes all freeze steps;
        // otherwise the scene just renders again.
        maskView.checkHasContent(roundInfo.getReshapeInfoBeans(), res -> {
            if (!res) {
                undoFreezeStep();
            } else {
                requestRender();
            }
        });
    }

    /**
     * remove freeze steps when the mask has no content
     */
    public final void undoFreezeStep() {
        // Redo entries are trimmed first. Freeze step indices are then collected from the end
        // backwards, so deleting them in that order never shifts an index still waiting to be
        // removed.
        trimRedoSteps();
        int pointer = reshapeSteps.currentPointer();
        List<Integer> histories = new ArrayList<>();
        List<FuncStep<RoundReshapeInfo>> steps = reshapeSteps.getStepList();
        for (int i = steps.size() - 1; i >= 0; i--) {
            FuncStep<RoundReshapeInfo> step = steps.get(i);
            if (isFreezeStep(step)) {
                histories.add(i);
            }
        }
        for (Integer next : histories) {
            reshapeSteps.removeSubList(next, next + 1);
        }
        // Example: steps [base, warp, freeze, freeze] with pointer 3 give histories [3, 2]. After
        // removal the list is [base, warp] and the pointer moves to 3 − 2 = 1.
        int valid = pointer - histories.size();
        reshapeSteps.movePointer(valid);
        FuncStep<RoundReshapeInfo> target = reshapeSteps.getCurrent();
        // With no usable round on the new current step, the filter returns to the original image
        // and the stored path is cleared. Otherwise, that step's cached warp data is loaded.
        if (target == null || target.round == null || target.round.editInfo == null) {
            imageEditor.getReshapeFilter().queueRestoreOrigin();
            getRoundInfo(true).setFilePath(null);
            updateUndoButtons();
            requestRender();
        } else {
            showLoading(true);
            ReshapeCache.loadCache(target.round.editInfo.getFilePath(),
                    (filePath, argbData) -> {
                        ThreadUtils.runOnUiThread(() -> {
                            if (!isViewVisible()) {
                                return;
                            }
                            showLoading(false);
                            imageEditor.getReshapeFilter().queueData(argbData);
                            getRoundInfo(true).setFilePath(target.round.editInfo.getFilePath());
                            updateUndoButtons();
                            requestRender();
                        });
                    });
        }
    }

    public final void trimRedoSteps() {
        // Only when a freeze step lies beyond the pointer is the list cut at the pointer. Example:
        // pointer 1 with [base, warp, freeze] finds the freeze at index 2 and cuts.
        List<FuncStep<RoundReshapeInfo>> steps = reshapeSteps.getStepList();
        int pointer = reshapeSteps.currentPointer();
        boolean hasValid = false;
        for (int i = 0; i < steps.size(); i++) {
            if (i > pointer) {
                FuncStep<RoundReshapeInfo> step = steps.get(i);
                if (isFreezeStep(step)) {
                    hasValid = true;
                    break;
                }
            }
        }
        if (hasValid) {
            reshapeSteps.removeSubList(pointer);
        }
    }

    @Override
    public boolean canUndo() {
        // Index 0 is the baseline pushed in onShow, so undo needs the pointer above 0.
        return reshapeSteps.currentPointer() > 0;
    }

    public final void onFreezeChanged(boolean showTip, float[] rect) {
        // skipSync is always called first, but only shown-preview updates are dropped when it
        // returns true. Hide updates always pass, so the magnifier is always turned off.
        if (TapGuard.skipSync(41L) && showTip) {
            return;
        }
        // The mask texture is uploaded without an extra render. The filled-mask toast check runs
        // only when the preview hides.
        refreshPreviewSync(false, !showTip);
        imageEditor.getReshapeFilter().postToGlThread(() -> applyFreezeFrame(showTip, rect));
    }

    private void applyFreezeFrame(boolean showTip, float[] rect) {
        // The magnifier is enabled only while the preview is shown and is positioned with the
        // current display matrix.
        imageEditor.getMagnifier().setEnabled(showTip);
        imageEditor.getMagnifier().magnify(rect, activity.zoomController.getDisplayMatrix(), drawListener);
    }

    public final void refreshMaskVisible() {
        if (maskView == null) {
            return;
        }
        // Posted so the content check runs after the mask view's pending work.
        maskView.post(this::refreshMaskBeans);
    }

    public final void refreshMenuState() {
        updateUndoState(true);
    }

    public final boolean hasUsedProFreeze() {
        // Recomputes usedPro for every menu bean. Non-pro beans are always false. A pro bean is
        // true once any pool round's newest bean has usedFreeze set. Example: rounds whose newest
        // beans are false and then true end with usedPro true. Returns true if any pro bean ends
        // true.
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundReshapeInfo>> roundList = RoundPool.getInstance().getReshapeRoundList();
        List<RoundReshapeInfo> roundInfos = new ArrayList<>();
        for (EditRound<RoundReshapeInfo> round : roundList) {
            roundInfos.add(round.editInfo);
        }
        boolean used = false;
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.proBean()) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (RoundReshapeInfo info : roundInfos) {
                if (!info.getReshapeInfoBeans().isEmpty()) {
                    // Only the newest bean of each round counts. A round with no beans leaves the
                    // value from the previous round, which can only be false because a true value
                    // breaks the loop.
                    menuBean.usedPro = info.getReshapeInfoBeans().get(info.getReshapeInfoBeans().size() - 1).isUsedFreeze();
                }
                if (menuBean.usedPro) {
                    break;
                }
            }
            if (!used && !menuBean.usedPro) {
                continue;
            }
            used = true;
        }
        return used;
    }

    public final void updateUndoState(boolean refresh) {
        // The preview state is raised only when a pro freeze is in use and the feature is not
        // open. It is reported to the activity under index 3 and cached in proUsed.
        boolean preViewing = hasUsedProFreeze()
                && !VipManager.getInstance().isFeatureOpen();
        proUsed = preViewing;
        activity.updateProState(3, preViewing);
        // The list is redrawn only while shown, so pro badges match the new flags.
        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public final void updateResizeMode() {
        // Zoom gestures on the reshape view are turned off while the resize switch is checked.
        reshapeView.setCanReshapeZoom(!resizeSwitch.isChecked());
        updateResizeBadge();
    }

    public final void updateResizeBadge() {
        // A missing resize item leaves the badge alone.
        int position = menuAdapter.indexOfId(MenuConst.MENU_RESHAPE_RESIZE);
        if (position < 0) {
            return;
        }
        // The cast holds because buildMenus creates the resize item as a MultiStateMenuBean.
        // Switch on in a resize type gives changed, switch off gives active, and any other type
        // gives inactive.
        MultiStateMenuBean bean = (MultiStateMenuBean) menuAdapter.getItems().get(position);
        if (resizeSwitch.isChecked() && Reshape.isResize(reshapeType)) {
            bean.setChanged();
        } else if (!resizeSwitch.isChecked() && Reshape.isResize(reshapeType)) {
            bean.setActive();
        } else {
            bean.setInActive();
        }
        menuAdapter.notifyItemChanged(position);
    }

    public final boolean isFreezeStep(FuncStep<RoundReshapeInfo> step) {
        // A step counts as freeze only when its stored round info carries the usedFreeze flag set
        // in pushStep.
        return step != null && step.round != null
                && step.round.editInfo != null
                && step.round.editInfo.isUsedFreeze();
    }

    public final boolean isReshapeMenu(int id) {
        // Covers the main menu items other than freeze. menuListener shows the cancel icon only
        // for these.
        return id == MenuConst.MENU_RESHAPE_RESHAPE || id == MenuConst.MENU_RESHAPE_REFINE || id == MenuConst.MENU_RESHAPE_RESIZE || id == MenuConst.MENU_RESHAPE_RESTORE;
    }

    @Override
    public EditRound<RoundReshapeInfo> createRound(int imageId) {
        // The new round and its empty info are registered in the pool before being returned.
        EditRound<RoundReshapeInfo> round = new EditRound<>(imageId);
        round.editInfo = new RoundReshapeInfo(round.id);
        RoundPool.getInstance().addReshapeRound(round);
        return round;
    }

    public final RoundReshapeInfo createRoundInfo() {
        // Gives the current round a new info object at the start of every stroke: a copy of the
        // existing info when one exists, otherwise a fresh one. This means the stroke edits an
        // object no stored step refers to.
        EditRound<RoundReshapeInfo> round = getCurrentRound(true);
        RoundReshapeInfo roundReshapeInfo = new RoundReshapeInfo(round.id);
        RoundReshapeInfo info = getRoundInfo(false);
        if (info != null) {
            roundReshapeInfo = info.instanceCopy();
        }
        round.editInfo = roundReshapeInfo;
        return roundReshapeInfo;
    }

    public final RoundReshapeInfo getRoundInfo(boolean create) {
        // With create true, a missing round or info is built. With false, either may come back
        // null.
        EditRound<RoundReshapeInfo> currentRound = getCurrentRound(create);
        if (currentRound == null) {
            return null;
        }
        RoundReshapeInfo roundReshapeInfo = currentRound.editInfo;
        if (roundReshapeInfo == null && create) {
            roundReshapeInfo = createRoundInfo();
        }
        return roundReshapeInfo;
    }

    @Override
    public void onSelectRound(int pressedId) {
        // Removes the pressed round from the pool.
        RoundPool.getInstance().deleteReshapeRound(pressedId);
    }

    @Override
    public void onStepApplied(EditStep operation) {
        // A null operation passes this check. It then reaches restoreRoundStep, which returns on
        // null.
        boolean valid = operation == null || operation.editType == FuncType.RESHAPE;
        if (!valid) {
            return;
        }
        // When hidden, this is a global redo that adds the step's round back to the pool. When
        // shown, it advances the active stack and reloads that entry.
        if (!isViewVisible()) {
            restoreRoundStep((RoundStep<RoundReshapeInfo>) operation);
            refreshMenuState();
            return;
        }
        FuncStep<RoundReshapeInfo> step = getActiveStepper().next();
        restoreStep(step);
        saveCurrentInfo();
    }

    public final void restoreRoundStep(RoundStep<RoundReshapeInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            // A copy is added so the pool and the step never share a round.
            RoundPool.getInstance().addReshapeRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    public final void resetRound() {
        // Returns both views to RESHAPE but leaves savedType alone. The seek bar and tip are
        // refreshed later in onShow.
        pendingBeans.clear();
        reshapeType = Reshape.RESHAPE;
        if (maskView != null) {
            maskView.setReshapeType(reshapeType);
        }
        if (reshapeView != null) {
            reshapeView.setReshapeType(reshapeType);
        }
    }

    @Override
    public boolean isDetached() {
        // Returns true without calling the base class while the resize tutorial is pending. In
        // mask modes it returns to the main menu instead of detaching.
        if (resizeTutorialPending) {
            return true;
        }
        if (!Reshape.editReshape(reshapeType)) {
            resetToMenu();
            return true;
        }
        return super.isDetached();
    }

    @Override
    public boolean isPreviewing() {
        // Reflects the last updateUndoState result.
        return proUsed;
    }

    @Override
    public void restoreVisibility() {
        // Hides the panel. The overlays are hidden rather than removed, the filter is disabled and
        // its GL resources are freed on the GL thread. The mask's beans are emptied and its bitmap
        // recycled. The segmentation bitmap is recycled and dropped, and identifyFailed is reset,
        // so the next visit segments again.
        super.restoreVisibility();
        pendingCancel = false;
        toggleButton.setImageResource(R.drawable.edit_tab_btn_cancel);
        syncPointer();
        setPanelVisible(false);
        setMaskVisible(false);
        setResizeVisible(false);
        imageEditor.getReshapeFilter().setEnabled(false);
        imageEditor.getReshapeFilter().postToGlThread(this::clearEditorState);
        if (maskView != null) {
            maskView.setMaskInfo(new ArrayList<>(), null);
            maskView.recycle();
        }
        identifyFailed = false;
        if (segmentBitmap != null) {
            if (!segmentBitmap.isRecycled()) {
                segmentBitmap.recycle();
            }
            segmentBitmap = null;
        }
    }

    public void refreshMaskPreview(boolean setEp) {
        refreshPreviewSync(true, setEp);
    }

    public void refreshPreviewSync(boolean effectData, boolean setEp) {
        // Runs on the editor's draw queue, where the mask bitmap is turned into a texture.
        imageEditor.runOnDraw(() -> applyMaskBitmap(effectData));
        // The toast appears only when setEp is true and PMRetouchUtil.isFilled reports the mask
        // bitmap as filled.
        if (setEp && PMRetouchUtil.isFilled(maskView.getCanvasBitmap())) {
            ToastUtils.showAt(getString(R.string.reshape_auto_all_toast), 0.35f);
        }
    }

    private void applyMaskBitmap(boolean effectData) {
        if (maskView != null) {
            // Renders the mask bitmap through TextureRenderer with factor 0.6f. Only effect
            // updates request a render afterwards.
            imageEditor.getReshapeFilter().setSubType(TextureRenderer.renderBitmap(maskView.getCanvasBitmap(), 0.6f));
            if (effectData) {
                requestRender();
            }
        }
    }

    public final void initSeekBar() {
        // The listener is set before the progress is changed. syncSeekBar then places the thumb
        // for the current type.
        sizeSeekBar.setSeekBarListener(seekListener);
        sizeSeekBar.setProgress(0);
        syncSeekBar();
    }

    public final void selectResizeTab() {
        // Selects the left tab and makes it bold; selectRemodeTab does the reverse.
        tabRight.setSelected(false);
        tabLeft.setSelected(true);
        tabRight.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        tabLeft.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    public final void selectRemodeTab() {
        tabRight.setSelected(true);
        tabLeft.setSelected(false);
        tabRight.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tabLeft.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    public final void resetToMenu() {
        // Leaves the freeze sub menu: refine mode is turned off, the mask hidden and the main list
        // restored.
        imageEditor.getReshapeFilter().queueRefineMode(false);
        setMaskVisible(false);
        menuAdapter.setData(menuBeans);
        // Picks the main item at index savedType.ordinal(), so the saved type's enum position must
        // match the order of menuBeans. Example: RESHAPE at ordinal 0 selects the reshape item.
        menuAdapter.selectById(menuBeans.get(savedType.ordinal()).id);
        setReshapeType(savedType);
        // Rebuilds the warp texture at the editor's render size on the GL thread.
        imageEditor.getReshapeFilter().postToGlThread(this::updateEditorDisplay);
        refreshMaskVisible();
        refreshMenuState();
        closeButton.setVisibility(View.VISIBLE);
    }

    private void updateEditorDisplay() {
        imageEditor.getReshapeFilter().updateWarpTexture(imageEditor.getRenderSize().getWidth(), imageEditor.getRenderSize().getHeight());
    }

    public final void resetRoundInfo() {
        pendingBeans.clear();
        RoundReshapeInfo info = getRoundInfo(false);
        if (!canUndo() && info != null) {
            // The beans are wiped only when no undo is left, so the cancelled round keeps no
            // strokes.
            info.reshapeInfoBeans.clear();
        }
    }

    public final void applyRoundChange() {
        // The mask is rebuilt from the round's beans. Mask modes then refresh the preview, which
        // renders; warp modes only render.
        updateMaskBeans(getRoundInfo(true).getReshapeInfoBeans());
        updateUndoButtons();
        refreshMenuState();
        syncSeekBar();
        if (!Reshape.editReshape(reshapeType)) {
            refreshMaskPreview(true);
            return;
        }
        requestRender();
    }


    public final void resetRadius() {
        // Warp brushes reset to 0.0435 of the view width, which syncSeekBar shows as progress
        // (0.0435 − 0.012) / 0.063 × 100 = 50. Freeze uses its own default, copied to the mask
        // view.
        Reshape.RESHAPE.setRadius(0.0435f);
        Reshape.REFINE.setRadius(0.0435f);
        Reshape.RESTORE.setRadius(0.0435f);
        Reshape.FREEZE.setRadius(EditConst.RESHAPE_FREEZE_DEFAULT);
        if (maskView != null) {
            maskView.setRadius(Reshape.FREEZE.getRadius());
        }
    }

    public final void setRadiusByProgress(int progress) {
        // While the mask is visible, progress maps linearly from RESHAPE_FREEZE_MIN to
        // RESHAPE_FREEZE_MAX. Otherwise the warp radius is 0.012 + progress × 0.063 / 100, giving
        // 0.012 at 0, 0.0435 at 50 and 0.075 at 100.
        if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
            maskView.setRadius(
                    EditConst.RESHAPE_FREEZE_MIN
                            + (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * progress / 100.0f);
            maskView.setDrawRadius(true);
        } else if (reshapeView != null) {
            float radius = 0;
            switch (reshapeType) {
                case RESHAPE:
                case REFINE:
                case RESTORE:
                    radius = progress * 0.063f / 100.0f + 0.012f;
                    break;
            }
            // Any type outside the three cases gets a radius of 0.
            reshapeType.setRadius(radius);
            reshapeView.setDrawRadius(true);
        }
    }

    public final void disableDrawRadius() {
        // Called when the slider is released, so both preview circles stop drawing.
        if (maskView != null) {
            maskView.setDrawRadius(false);
        }
        if (reshapeView != null) {
            reshapeView.setDrawRadius(false);
        }
    }

    public final void syncSeekBar() {
        // Resize types hide the slider with INVISIBLE, keeping its space. The progress is the
        // inverse of setRadiusByProgress, truncated toward zero by the int cast.
        final int visibility = Reshape.isResize(reshapeType) ? View.INVISIBLE : View.VISIBLE;
        sizeSeekBar.setVisibility(visibility);
        switch (reshapeType) {
            case RESHAPE:
                sizeSeekBar.setProgress((int) ((reshapeType.getRadius() - 0.012f) / 0.063f * 100.0f));
                break;
            case REFINE:
                sizeSeekBar.setProgress((int) ((reshapeType.getRadius() - 0.012f) / 0.063f * 100.0f));
                break;
            case RESTORE:
                sizeSeekBar.setProgress((int) ((reshapeType.getRadius() - 0.012f) / 0.063f * 100.0f));
                break;
            // FREEZE and every remaining type read the mask view's radius. maskView exists only
            // after createMaskView, but reshapeType is still RESHAPE when initSeekBar first calls
            // this.
            case FREEZE:
            default:
                sizeSeekBar.setProgress(
                        (int) ((maskView.getRadius() - EditConst.RESHAPE_FREEZE_MIN)
                                / (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN)
                                * 100.0f));
                break;
        }
    }

    public final void initMenu() {
        menuAdapter = new RemodeAdapter();
        // Five items share the screen width minus 3 dp. Example: a 1080 px screen where 3 dp is 9
        // px gives (1080 − 9) / 5 = 214 px each.
        int itemSize = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(3.0f)) / 5.0f);
        menuAdapter.setItemWidth(itemSize);
        menuAdapter.setItemMargin(0);
        menuAdapter.setProCheckEnabled(true);
        menuRecycler.setAdapter(menuAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        menuRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        // menuListener is attached only after buildMenus, so the first selection made there runs
        // with no listener set.
        buildMenus();
        menuAdapter.setListener(menuListener);
    }

    public final void buildMenus() {
        // Main list order matters: resize must stay at index 2 for showGuide, and the order must
        // follow the Reshape ordinals for resetToMenu.
        menuBeans = new ArrayList<>(5);
        menuBeans.add(
                new MenuBean(
                        MenuConst.MENU_RESHAPE_RESHAPE,
                        getString(R.string.menu_remode_reshape),
                        R.drawable.xt_selector_remode_reshape,
                        "reshape"));
        menuBeans.add(
                new MenuBean(
                        MenuConst.MENU_RESHAPE_REFINE,
                        getString(R.string.menu_remode_refine),
                        R.drawable.xt_selector_remode_refine,
                        "refine"));
        // The resize item has several badge states, driven by updateResizeBadge.
        MultiStateMenuBean bean =
                new MultiStateMenuBean(
                        MenuConst.MENU_RESHAPE_RESIZE,
                        getString(R.string.menu_remode_resize),
                        R.drawable.xt_selector_remode_resize,
                        "resize");
        bean.multiState = true;
        menuBeans.add(bean);
        menuBeans.add(
                new MenuBean(
                        MenuConst.MENU_RESHAPE_RESTORE,
                        getString(R.string.menu_remode_restore),
                        R.drawable.xt_selector_remode_restore,
                        "restore"));
        menuBeans.add(
                new MenuBean(
                        MenuConst.MENU_RESHAPE_FREEZE,
                        getString(R.string.menu_remode_freeze),
                        R.drawable.xt_selector_remode_freeze,
                        true,
                        "freeze"));

        // Sub menu positions are fixed: index 1 (id 6) freeze and index 2 (id 7) unfreeze are
        // picked by get(1) and get(2). Ids 8 and 9 are the one-shot fill and clear actions in
        // menuListener.
        subMenuBeans = new ArrayList<>(5);
        subMenuBeans.add(
                new MenuBean(
                        MenuConst.MENU_RESHAPE_FREEZE_AUTO,
                        getString(R.string.menu_blur_auto),
                        R.drawable.selector_cutout_auto_menu,
                        "auto"));
        subMenuBeans.add(
                new MenuBean(
                        6,
                        getString(R.string.menu_remode_freeze),
                        R.drawable.xt_selector_remode_freeze,
                        "freeze"));
        subMenuBeans.add(
                new MenuBean(
                        7,
                        getString(R.string.menu_remode_unfreeze),
                        R.drawable.xt_selector_remode_unfreeze,
                        "unfreeze"));
        subMenuBeans.add(
                new MenuBean(
                        8,
                        getString(R.string.menu_remode_fill),
                        R.drawable.xt_selector_remode_fill,
                        "fill"));
        subMenuBeans.add(
                new MenuBean(
                        9,
                        getString(R.string.menu_remode_clear),
                        R.drawable.xt_selector_remode_delected,
                        "delete"));

        refreshMenuData();
    }

    public final void refreshMenuData() {
        // Resets the list to the main menu and selects its first item.
        menuAdapter.setData(menuBeans);
        menuAdapter.callSelectPosition(0);
    }

    public final void confirmFreeze() {
        // Clears the whole mask to transparent, refreshes the preview and returns the selection to
        // the freeze item.
        if (maskView != null) {
            fillMask(Color.TRANSPARENT);
            refreshMaskPreview(true);
            menuAdapter.selectItem(subMenuBeans.get(1));
        }
    }

    public final void confirmErase() {
        // Paints the whole mask in the mask view's colour, refreshes the preview and moves the
        // selection to the unfreeze item.
        if (maskView != null) {
            fillMask(maskView.getColor());
            refreshMaskPreview(true);
            menuAdapter.selectItem(subMenuBeans.get(2));
        }
    }

    public SelectableAdapter.SelectionListener<MenuBean> menuListener =
            new SelectableAdapter.SelectionListener<MenuBean>() {
                @Override
                public void onDisabledClick() {
                    ListenerHelper.ignoreListener(this);
                }

                @Override
                public boolean onBeforeSelect(int position, MenuBean menu, boolean checked) {
                    // Defaults to the back icon and switches to cancel for the main warp items.
                    // The freeze item therefore shows back, matching pendingCancel.
                    toggleButton.setImageResource(R.drawable.edit_tab_btn_back);
                    if (isReshapeMenu(menu.id)) {
                        toggleButton.setImageResource(R.drawable.edit_tab_btn_cancel);
                    }
                    // The return value is passed back to the adapter. Cases returning false either
                    // run a one-shot action or pick the selected item themselves with selectItem.
                    switch (menu.id) {
                        case 5: {
                            // back
                            resetToMenu();
                            return false;
                        }
                        case 6: {
                            // freeze
                            setReshapeType(Reshape.FREEZE);
                            return true;
                        }
                        case 7: {
                            // defreeze
                            setReshapeType(Reshape.ERASE);
                            return true;
                        }
                        case 9: {
                            setReshapeType(Reshape.CLEAR);
                            confirmFreeze();
                            return false;
                        }
                        case 8: {
                            setReshapeType(Reshape.FILL);
                            confirmErase();
                            return false;
                        }
                        case MenuConst.MENU_RESHAPE_RESHAPE: {
                            // savedType keeps the type active before the switch. Example: choosing
                            // refine while in reshape saves RESHAPE, and entering freeze then
                            // saves REFINE, which back restores.
                            savedType = reshapeType;
                            setReshapeType(Reshape.RESHAPE);
                            postCircleVisible(true);
                            return true;
                        }
                        case MenuConst.MENU_RESHAPE_REFINE: {
                            savedType = reshapeType;
                            setReshapeType(Reshape.REFINE);
                            postCircleVisible(true);
                            return true;
                        }
                        case MenuConst.MENU_RESHAPE_RESIZE: {
                            savedType = reshapeType;
                            // The guide is scheduled before the type changes; it only fires until
                            // the tutorial flag is set.
                            showGuideForStep(guideStep);
                            setReshapeType(Reshape.RESIZE);
                            postCircleVisible(false);
                            return true;
                        }
                        case MenuConst.MENU_RESHAPE_RESTORE: {
                            savedType = reshapeType;
                            setReshapeType(Reshape.RESTORE);
                            postCircleVisible(true);
                            return true;
                        }
                        case MenuConst.MENU_RESHAPE_FREEZE: {
                            // Opens the sub menu: mask mode on, type FREEZE, the list swapped for
                            // the sub items with a back entry, and freeze preselected.
                            pendingCancel = true;
                            savedType = reshapeType;
                            enterReshapeMode();
                            setReshapeType(Reshape.FREEZE);
                            menuAdapter.setDataWithBack(subMenuBeans);
                            menuAdapter.selectItem(subMenuBeans.get(1));
                            postCircleVisible(false);
                            return false;
                        }
                        case MenuConst.MENU_RESHAPE_FREEZE_AUTO: {
                            // Segmentation assets are downloaded first if needed, and the download
                            // callback then continues into prepareEraseMode.
                            if (!AssetsDeliveryManager.getInstance()
                                    .isDownloaded(AssetsType.SEGMENT)) {
                                activity.downloadAssets(AssetsType.SEGMENT,
                                        this::onSegmentDone, null);
                            } else {
                                prepareEraseMode(false);
                            }
                            return false;
                        }
                        default: {
                            return true;
                        }
                    }
                }

                private void onSegmentDone() {
                    // The panel may have closed while the download ran.
                    if (isInactive()) {
                        return;
                    }
                    prepareEraseMode(false);
                }
            };

    public final void prepareEraseMode(boolean forceReady) {
        // Chooses among three cases. After a failed segmentation it falls back to manual freeze
        // with a toast. A missing segment path or bitmap starts segmentation, which calls back
        // here with forceReady true. With a usable bitmap, it enters ERASE with pendingErase set,
        // replays the mask and selects unfreeze.
        setInterceptDelay(300L);
        if (identifyFailed) {
            if (reshapeType != Reshape.FREEZE) {
                setReshapeType(Reshape.FREEZE);
            }
            menuAdapter.selectItem(subMenuBeans.get(1));
            ToastUtils.show(
                    getString(R.string.reshape_identify_fail_toast));
            return;
        }
        // The portrait is looked up by the current round id.
        Portrait model = DetectData.portraits.get(getCurrentRoundId());
        if (model == null || TextUtils.isEmpty(model.segmentPath)) {
            startSegment();
            return;
        }
        if (segmentBitmap != null && !segmentBitmap.isRecycled()) {
            pendingErase = true;
            if (reshapeType != Reshape.ERASE) {
                setReshapeType(Reshape.ERASE);
            }
            if (maskView != null) {
                maskView.finishDrawing();
                menuAdapter.selectItem(subMenuBeans.get(2));
                refreshMaskPreview(true);
                if (!forceReady) {
                    // Only calls not forced by segmentation toggle the refined flag off and back
                    // on after 300 ms.
                    imageEditor.getReshapeFilter().queueRefined(false);
                    ThreadUtils.runOnUiThreadDelayed(
                            this::setMaskEnabled,
                            300L);
                }
            }
        } else {
            startSegment();
        }
    }

    /**
     * A stroke runs onReshapeStart (a fresh info copy), then onMove or onScale as warp commands
     * queued to the filter, then onReshapeEnd, which saves the data and pushes an undo step.
     */
    public ReshapeControlView.ReshapeListener reshapeListener =
            new ReshapeControlView.ReshapeListener() {
                boolean active = false;

                @Override
                public void onReshapeBegin() {
                    imageEditor.getMagnifier().requestReset();
                }

                @Override
                public void onScale(PointF midPoint, float scale, float baseDistance) {
                    applyReshapePoint(midPoint, scale, baseDistance);
                }

                @Override
                public void onPointChanged(boolean show, float[] rect) {
                    applyStrokeFrame(show, rect);
                }

                @Override
                public void onReshapeEnd() {
                    active = true;
                    applyReshapeAsync();
                }

                @Override
                public void onMove(PointF pointF, PointF pointF1) {
                    if (imageEditor != null) {
                        RoundReshapeInfo info = getRoundInfo(true);
                        float scaleW = activity.getZoomController().getPoolScaleX();
                        // The brush radius is a fraction of the view width converted to image
                        // space. Example: 0.0435 × 1080 px = 46.98. With pool scale 1 and zoom 2,
                        // that gives 46.98 × 1.35 / 2 ≈ 31.7.
                        float radius = reshapeType.getRadius() * reshapeView.getWidth();
                        radius = radius / scaleW * 1.35f
                                / activity.zoomController.getZoomScale();
                        imageEditor.getReshapeFilter().queueReshape(pointF, pointF1, reshapeType, radius);
                        // The round remembers the last mode that changed it.
                        info.reshape = reshapeType;
                    }
                }

                @Override
                public void onReshapeStart() {
                    active = false;
                    createRoundInfo();
                }

            };

    public final void applyReshapePoint(PointF midPoint, float scale, float baseDistance) {
        if (imageEditor != null) {
            RoundReshapeInfo info = getRoundInfo(true);
            // A pinch becomes a queued move built from its midpoint, scale and base distance.
            imageEditor.getReshapeFilter().queueMove(midPoint, scale, baseDistance);
            info.reshape = reshapeType;
        }
    }

    public final void applyStrokeFrame(boolean show, float[] rect) {
        // Uses the same skipSync throttle as onFreezeChanged, and also stops once the panel is
        // inactive.
        if (TapGuard.skipSync(41L) && show) {
            return;
        }
        if (isInactive()) {
            return;
        }
        imageEditor.getReshapeFilter().postToGlThread(
                () -> applyLassoFrame(show, rect));
    }

    private void applyLassoFrame(boolean show, float[] rect) {
        // Runs on the GL thread, turning the magnifier on or off and placing it on the stroke
        // rect.
        imageEditor.getMagnifier().setEnabled(show);
        imageEditor.getMagnifier().magnify(rect, activity.zoomController.getDisplayMatrix(), drawListener);
    }

    public final void applyReshapeAsync() {
        // Renders first, then reads the warp data on the GL thread. It is saved to the cache, the
        // path is stored on the UI thread, and an undo step is pushed onto reshapeSteps.
        requestRender();
        showLoading(true);
        imageEditor.getReshapeFilter().postToGlThread(
                () -> loadMaskFile());
    }

    private void loadMaskFile() {
        ReshapeCache.saveCache(
                imageEditor.getReshapeFilter().getData(),
                (filePath, argbData) -> loadFileFromEditor(filePath, argbData));
    }


    private void loadFileFromEditor(String filePath, byte[] argbData) {
        // Visibility is checked before the hop to the UI thread, so a hidden panel never stores
        // the path.
        if (!isViewVisible()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> storeFilePath(filePath));
    }

    private void storeFilePath(String filePath) {
        showLoading(false);
        RoundReshapeInfo roundInfo = getRoundInfo(true);
        // The path is stored before pushRoundStep, so the step's round copy carries the new file.
        roundInfo.setFilePath(filePath);
        pushRoundStep(reshapeSteps);
    }


    public final MagnifierRenderer.MagnifierListener drawListener =
            new MagnifierRenderer.MagnifierListener() {
                private final float cornerRadius = ScreenUtils.dpToPx(5.0f);
                private final Paint paint = new Paint();
                private final RectF rect = new RectF();

                {
                    paint.setColor(Color.WHITE);
                }

                @Override
                public void onDrawMagnifier(Canvas canvas, float[] src, RectF drawRect) {
                    float x = src[0];
                    float y = src[1];
                    // Clears the magnifier canvas, then scales and translates it so drawRect fills
                    // it. Example: a 300 px canvas over a 150 px wide rect scales by 2. The cursor
                    // of whichever overlay is visible is drawn at the source point.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    int saveCount = canvas.save();
                    canvas.scale(canvas.getWidth() / drawRect.width(),
                            canvas.getHeight() / drawRect.height());
                    canvas.translate(-drawRect.left, -drawRect.top);
                    if (maskView.getVisibility() == View.VISIBLE) {
                        maskView.drawCursorCircle(canvas, x, y);
                    } else {
                        reshapeView.drawRadiusCircle(canvas, x, y);
                    }
                    canvas.restoreToCount(saveCount);
                }
            };

    public final BaseMaskControlView.MaskControlListener maskListener =
            new BaseMaskControlView.MaskControlListener() {
                @Override
                public void onDrawStart() {
                    // Each mask stroke resets the magnifier at its start.
                    imageEditor.getMagnifier().requestReset();
                }

                @Override
                public void onDrawEnd() {
                    // nothing
                }

                @Override
                public void onDrawPreview(boolean show, float[] rect) {
                    onFreezeChanged(show, rect);
                }

                @Override
                public void onFinish() {
                    // When a stroke finishes, the editor refreshes and the stroke is committed as
                    // a bean.
                    imageEditor.refresh();
                    commitBean();
                }

                @Override
                public void onStart() {
                    // Each mask stroke starts on a fresh info copy, as warp strokes do.
                    createRoundInfo();
                }
            };

    public final void commitBean() {
        RoundReshapeInfo info = getRoundInfo(true);
        // The bean stores the stroke's points and paint along with the one-shot flags.
        RoundReshapeInfo.ReshapeInfoBean bean =
                new RoundReshapeInfo.ReshapeInfoBean(
                        maskView.getCurrentPointFList(),
                        maskView.getPaint(),
                        pendingFill,
                        pendingClear,
                        pendingErase);
        info.reshapeInfoBeans.add(bean);
        // Only whole-mask actions make the mask be rebuilt from every bean. The flags are then
        // reset so the next stroke is plain, and a step is pushed onto maskSteps.
        if (pendingClear || pendingFill || pendingErase) {
            updateMaskBeans(info.reshapeInfoBeans);
        }
        pendingFill = false;
        pendingClear = false;
        pendingErase = false;
        pushRoundStep(maskSteps);
    }

    public final void updateMaskBeans(List<RoundReshapeInfo.ReshapeInfoBean> beans) {
        if (maskView != null) {
            // The mask view is handed the beans together with the current segmentation bitmap,
            // which may be null.
            maskView.setMaskInfo(beans, segmentBitmap);
        }
    }

    public AdjustBubbleSeekBar.ProgressListener seekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar AdjustBubbleSeekBar) {
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar AdjustBubbleSeekBar, int progress, boolean fromUser) {
            // Only user drags change the radius. Programmatic setProgress calls from syncSeekBar
            // do not feed back.
            if (fromUser) {
                setRadiusByProgress(progress);
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar AdjustBubbleSeekBar) {
            // Hides the radius previews when the drag ends.
            disableDrawRadius();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            // The bubble text is formatted from this listener, the bar and the progress.
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Runs body segmentation and turns the result into a freeze mask bitmap.
     */
    public final void startSegment() {
        // Needs a ready editor and the mask view. The mask colour and round id are captured now
        // for use in the frame callback.
        if (imageEditor == null || !imageEditor.isReady() || maskView == null) {
            return;
        }
        final DetectData.InfoType infoType = DetectData.InfoType.SEGMENT;
        final long startTime = System.currentTimeMillis();
        showLoading(true);
        final int roundId = getCurrentRoundId();
        // draw mask color
        final int color = maskView.getColor();
        imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
            private void onSegmentResult(int currentImageId, DetectData.InfoType successType, Bitmap segment) {
                if (isInactive()) {
                    return;
                }
                showLoading(false);
                // Results for a round other than the current one are ignored; the loading view is
                // still hidden first.
                if (currentImageId != getCurrentRoundId()) {
                    return;
                }
                // A null bitmap marks identification as failed. Both branches call
                // prepareEraseMode(true), which then takes the failed branch or the bitmap branch.
                if (segment == null) {
                    identifyFailed = true;
                } else {
                    segmentBitmap = segment;
                }
                prepareEraseMode(true);
            }

            @Override
            public void onFrameReady(int textureId, int width, int height) {
                Bitmap bitmap = null;
                // A return value of -1 from detectAndCache counts as a failed detection.
                boolean success = activity.getDetectHandler().detectAndCache(
                        roundId, textureId, infoType, null) != -1;
                if (success) {
                    Portrait portrait = DetectData.portraits.get(roundId);
                    success = PortraitFaceUtil.makeAntiAliasSegment(portrait, width, height);
                    if (success) {
                        Bitmap origin = BitmapUtil.decodeScaledBitmap(
                                portrait.antiAliasSegmentPath);
                        if (origin != null && !origin.isRecycled()) {
                            Bitmap target = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), origin.getConfig());
                            Mat rgba = new Mat();
                            Utils.bitmapToMat(origin, rgba);
                            // The kernel is the shorter side divided by 36; example: 720 × 1080
                            // gives 20. Dilating with a 20 × 20 rectangle grows the bright segment
                            // area before it becomes the mask.
                            int ksize = (int) (
                                    Math.min(origin.getWidth(), origin.getHeight()) / 36f);

                            Imgproc.dilate(
                                    rgba,
                                    rgba,
                                    Imgproc.getStructuringElement(
                                            Imgproc.MORPH_RECT, new Size(ksize, ksize)));
                            Utils.matToBitmap(rgba, target);
                            origin.recycle();
                            int w = origin.getWidth();
                            int h = origin.getHeight();
                            int[] pix = new int[w * h];
                            target.getPixels(pix, 0, w, 0, 0, w, h);
                            //convert segment result into mask bitmap
                            int count = 0;
                            // Pixels with red above 128 become transparent and are counted; all
                            // other pixels take the mask colour.
                            for (int i = 0; i < pix.length; i++) {
                                if (Color.red(pix[i]) > 128) {
                                    pix[i] = Color.TRANSPARENT;
                                    count++;
                                    continue;
                                }
                                pix[i] = color;
                            }
                            // Fewer than 200 bright pixels counts as no body found, so bitmap
                            // stays null and segmentation is treated as failed.
                            if (count < 200) {
                                target.recycle();
                            } else {
                                target.setPixels(pix, 0, w, 0, 0, w, h);
                                bitmap = target;
                            }
                        }
                    }
                }
                final Bitmap copy = bitmap;
                // Delays the result so it lands about one second after the start. When more than a
                // second has passed, the delay is negative.
                long time = 1000L - (System.currentTimeMillis() - startTime);
                ThreadUtils.runOnUiThreadDelayed(
                        () -> onSegmentResult(roundId, infoType, copy),
                        time);
            }
        });
    }

    public void updateTipText() {
        // The resize tip depends on the switch. CLEAR and FILL are never stored, because
        // setReshapeType remaps them, so any other type clears the text.
        if (reshapeType == Reshape.RESHAPE || reshapeType == Reshape.REFINE) {
            tipText.setText(R.string.reshape_reshape_tip);
        } else if (reshapeType == Reshape.RESIZE) {
            tipText.setText(getString(
                    resizeSwitch.isChecked() ? R.string.reshape_guid_tip3 : R.string.reshape_resize_tip));
        } else if (reshapeType == Reshape.RESTORE) {
            tipText.setText(R.string.reshape_restore_tip);
        } else if (reshapeType == Reshape.FREEZE) {
            tipText.setText(R.string.reshape_freeze_tip);
        } else if (reshapeType == Reshape.ERASE) {
            tipText.setText(R.string.reshape_clear_tip);
        } else {
            tipText.setText("");
        }
    }

    public final void restoreStep(FuncStep<RoundReshapeInfo> step) {
        // A null step or a step with no round deletes the current round. With no current round, a
        // copy is added and made current. A matching id only replaces the info, and a different id
        // changes nothing.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteReshapeRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundReshapeInfo> round = getCurrentRound(false);
            if (round == null) {
                createRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                updateRoundCopy(step.round);
            }
        }
    }

    public final StepStacker<FuncStep<RoundReshapeInfo>> getActiveStepper() {
        // Warp modes use reshapeSteps and mask modes use maskSteps. Undo, redo and the buttons
        // always follow the current type.
        return Reshape.editReshape(
                reshapeType) ? reshapeSteps : maskSteps;
    }

    public final void updateUndoButtons() {
        // The activity's undo and redo buttons follow the active stack.
        activity.updateUndoRedo(getActiveStepper().hasPrev(),
                getActiveStepper().hasNext());
    }


    /** Paints the whole freeze mask with one colour (transparent clears it) and redraws it. */
    public final void fillMask(int color) {
        // eraseColor replaces every pixel, alpha included. An absent or recycled bitmap is
        // skipped, but the view is still invalidated.
        Bitmap bitmap = maskView.getCanvasBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(color);
        }
        maskView.invalidate();
    }
}
