/*
 * Runs the crop tool of the image editor: three tabs (ratio crop, rotate and flip, perspective
 * correction) switch one shared option list, and a full-screen crop overlay with a CropTransformer
 * edits the current round's RoundCropInfo. Gestures from the overlay, the correction wheel and the
 * rotation dial are written into that RoundCropInfo by saveCropState, and pushStep then records a
 * snapshot of the pooled round on the panel's own step stack for undo and redo. When the activity
 * replays a step, onStepApplied and onStepReplaced restore the panel while it is shown, or rebuild
 * the RoundPool and the editor image while it is hidden. initCropViews must run (through onShow)
 * before any code that touches cropControlView or cropHelper. Several methods read currentMode.id
 * without a null check, so a tab has to be selected first.
 */
package app.image.edit.panel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.CircleMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCropInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.manual.CropControlView;
import com.weltetec.xt.view.manual.RestoreView;
import com.weltetec.xt.view.manual.crop.CropScrollView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.beauty.menu.CropTransformer;
import app.billing.EventReporter;
import app.billing.WarpCache;
import app.edit.panel.RoundEditBase;
import app.view.GestureCallback;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.NotClickableMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.CropMenuBinding;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel for the crop function whose per-round data is RoundCropInfo; activity, imageEditor,
 * stepStack, editRound and the round helpers used below come from RoundEditBase, and the lint
 * suppression covers resource ids that are not compile-time constants.
 */
@SuppressLint("NonConstantResourceId")
public class CropPanel extends RoundEditBase<RoundCropInfo> {

    public CropMenuBinding binding;
    public CropControlView cropControlView;
    /**
     * Created in initCropViews on first show, so it is null until then; onModeSelected and
     * onOptionSelected check for null, while other methods assume it exists.
     */
    public CropTransformer cropHelper;
    public RestoreView restoreView;
    public BottomTabAdapter<MenuBean> menuAdapter;
    public LinearLayoutManager menuLayoutManager;
    /**
     * Active tab, set only in onModeSelected; syncCorrectProgress, saveCropState and
     * updateCropView branch on its id.
     */
    public MenuBean currentMode;
    /**
     * Correction axis that the scroll wheel edits; it is set only when a correct option is picked
     * and is read by syncCorrectProgress and saveCropState.
     */
    public MenuBean selectedCorrect;
    /**
     * Last ratio option picked; restoreFromStep compares its index in ratioMenus with the stored
     * ratioIndex to decide whether to reselect.
     */
    public MenuBean selectedRatio;
    /**
     * Sub-menu list whose adapter is swapped between ratioAdapter, rotateAdapter and
     * correctAdapter by the selected tab.
     */
    public RecyclerView recyclerView;
    public LinearLayout menuContainer;
    public LinearLayoutManager ratioLayoutManager;
    /**
     * Order matters: a position in this list is stored as ratioIndex and also indexes
     * cropControlView.ratioValues, with 0 as free and 1 as original.
     */
    public List<MenuBean> ratioMenus;
    public MenuAdapter3 ratioAdapter;
    public List<MenuBean> rotateMenus;
    public MenuAdapter3 rotateAdapter;
    public List<MenuBean> correctMenus;
    public MenuAdapter3 correctAdapter;

    public CropPanel(ImageEditActivity activity) {
        // The base class is given FACE as its detection info type.
        super(activity, DetectData.InfoType.FACE);
    }

    /**
     * bounds comes from the post pass viewport; entries 2 and 3 are passed on as the new image
     * width and height, and the forced setup lets the zoom controller accept the changed size.
     */
    private void applyCropRect(int[] bounds) {
        activity.zoomController.setupImageForced(bounds[0], bounds[1], bounds[2], bounds[3], true);
        activity.onImageSizeChanged(bounds[2], bounds[3]);
    }

    /**
     * Completion callback for setSourceInternal in applyCropBitmap; the viewport is read on the
     * calling thread and then applied on the UI thread, because the zoom and view updates touch
     * views; the flag is not read.
     */
    private void applyCropImage(boolean force) {
        if (isInactive()) return;
        int[] bounds = imageEditor.getPostPass().getViewportInfo();
        activity.runOnUiThread(() -> applyCropRect(bounds));
    }

    /**
     * The restore button runs confirmCrop, which resets the crop only when something is currently
     * changed.
     */
    private void onRestoreClick(View view) {
        confirmCrop();
    }

    /**
     * Turns overlay geometry into the transformer's crop rect: left and top are cenX and cenY, and
     * right and bottom add the offsets, so cenX 100 with offsetW 300 gives left 100 and right 400;
     * events are dropped while the panel is hidden.
     */
    public final CropControlView.OnCropListener cropListener = new CropControlView.OnCropListener() {
        @Override
        public void onCropChanged(float[] points, float trasX, float trasY, float cenX, float cenY, float offsetW, float offsetH) {
            if (!isViewVisible()) {
                return;
            }
            setInterceptDelay(300L);
            cropControlView.updateLayoutParams();
            cropHelper.setCropLeft(cenX);
            cropHelper.setCropTop(cenY);
            cropHelper.setCropRight(cenX + offsetW);
            cropHelper.setCropBottom(cenY + offsetH);
            cropHelper.beginTransform(points, trasX, trasY);
        }

        @Override
        public void onCropSizeChanged(int width, int height) {
            // Keeps the transformer's image size in step with the size the overlay reports.
            cropHelper.setImageSize(width, height);
        }
    };

    /**
     * Posted from initCropViews so that it runs after the overlay is laid out; saving and then
     * pushing gives the stack a first entry that undo can return to.
     */
    private void onBitmapLoaded(Bitmap bitmap) {
        cropControlView.setBitmap(bitmap);
        saveCropState();
        pushStep(stepStack);
    }

    /**
     * Handles the bottom tabs; selecting the tab that is already current does nothing. Each tab
     * sets its option adapter and an overlay mode (0 crop, 1 rotate, 2 correct). The crop and
     * rotate tabs redraw the overlay from the round, and the correct tab loads the wheel instead.
     * ratioIndex and scroll are ignored, and the result is true in every case.
     */
    public boolean onModeSelected(int ratioIndex, MenuBean menu, boolean scroll) {
        if (cropHelper != null) {
            if (currentMode == null || currentMode.id != menu.id) {
                currentMode = menu;
                // 514: crop tab, 513: rotate tab, 515: correct tab
                if (menu.id == MenuConst.MENU_CROP_CROP) {
                    recyclerView.setAdapter(ratioAdapter);
                    cropControlView.setCurrentMode(0);
                    setDefaultInterceptDelay();
                    updateUndoRedo();
                    refreshCropView();
                } else if (menu.id == MenuConst.MENU_CROP_ROTATE) {
                    recyclerView.setAdapter(rotateAdapter);
                    cropControlView.setCurrentMode(1);
                    setDefaultInterceptDelay();
                    updateUndoRedo();
                    refreshCropView();
                } else if (menu.id == MenuConst.MENU_CROP_CORRECT) {
                    recyclerView.setAdapter(correctAdapter);
                    cropControlView.setCurrentMode(2);
                    setDefaultInterceptDelay();
                    updateUndoRedo();
                    syncCorrectProgress();
                }
            }
        }
        return true;
    }

    /**
     * Shared by all three option adapters and dispatched by menu id; any id not matched below is
     * treated as a ratio option. Flips toggle a flag and push an undo step. Rotate-90 adds 90 to
     * angle without pushing a step here, so four taps leave angle at 360. The two correct options
     * only choose the wheel axis.
     */
    public boolean onOptionSelected(int ratioIndex, MenuBean menu, boolean scroll) {
        if (cropHelper == null) {
            return true;
        }
        if (menu.id == MenuConst.MENU_CROP_VERTICAL) {
            cropHelper.resetAnimated(0L);
            setInterceptDelay(500L);
            getCurrentCropInfo().vFlip = !getCurrentCropInfo().vFlip;
            refreshCropView();
            syncCorrectProgress();
            pushStep(getCropStepStacker());
        } else if (menu.id == MenuConst.MENU_CROP_HORIZONTAL) {
            cropHelper.resetAnimated(0L);
            setInterceptDelay(500L);
            getCurrentCropInfo().flip = !getCurrentCropInfo().flip;
            refreshCropView();
            syncCorrectProgress();
            pushStep(getCropStepStacker());
        } else if (menu.id == MenuConst.MENU_CROP_ROTATE_90) {
            cropHelper.resetAnimated(0L);
            setInterceptDelay(500L);
            getCurrentCropInfo().angle += 90;
            refreshCropView();
            syncCorrectProgress();
        } else if (menu.id == MenuConst.MENU_CROP_CORRECT_VERTICAL) {
            selectedCorrect = menu;
            syncCorrectProgress();
        } else if (menu.id == MenuConst.MENU_CROP_CORRECT_HORIZONTAL) {
            selectedCorrect = menu;
            syncCorrectProgress();
        } else {
            // The ratio index is stored on every call, but freeRatio, the redraw and the scroll to
            // the picked item happen only when scroll is true.
            selectedRatio = menu;
            setInterceptDelay(300L);
            getCurrentCropInfo().ratioIndex = ratioIndex;
            if (scroll) {
                ToastUtils.showWithProgress(menu.name, 0.15f);
                // onShow clears the item animator, so animations come back only after the first
                // scrolled ratio pick.
                if (recyclerView.getItemAnimator() == null) {
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                }
                cropHelper.resetAnimated(0L);
                getCurrentCropInfo().freeRatio = cropControlView.ratioValues[ratioIndex];
                refreshCropView();
                syncCorrectProgress();
                // Puts the picked item's start at half the screen width minus 42dp; on a 1080 px
                // screen where 42dp is 126 px the offset is 540 - 126 = 414 px.
                ratioLayoutManager.scrollToPositionWithOffset(ratioIndex, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(42.0f));
            }
        }
        return true;
    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = this::onModeSelected;

    public final SelectableAdapter.SelectionListener<MenuBean> adapterListener = this::onOptionSelected;

    /**
     * Wheel callbacks for the correction tab. onProgress stores the wheel value, applies the
     * correction to the overlay and pushes a step on each call. onSettle turns guide lines off and
     * refreshes the restore button without pushing.
     */
    public final CropScrollView.CropScrollListener scrollListener = new CropScrollView.CropScrollListener() {
        @Override
        public void onProgress(float progress) {
            if (cropControlView != null && cropControlView.wheelView != null) {
                cropControlView.wheelView.invalidate();
                cropControlView.setForceNotDrawLine(false);
            }
            saveCropState();
            cropControlView.applyCorrection(getCurrentCropInfo());
            pushStep(getCropStepStacker());
            updateUndoRedo();
        }

        @Override
        public void onSettle(float progress) {
            if (cropControlView != null && cropControlView.wheelView != null) {
                cropControlView.setForceNotDrawLine(true);
                cropControlView.wheelView.invalidate();
            }
            saveCropState();
            updateCropVisibility();
        }
    };

    private void redrawPhoto() {
        imageEditor.redrawNow();
    }

    /**
     * Posted to the editor thread by restoreRoundStep; it stops if the activity is no longer
     * valid, then resets zoom to the current viewport and refreshes the activity transform.
     */
    private void applyRestoredImage() {
        if (isActivityInvalid()) {
            return;
        }
        int[] bounds = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImageForced(bounds[0], bounds[1], bounds[2], bounds[3], true);
        activity.refreshTransform();
    }

    /**
     * Redraws the overlay while a transform runs and, at its end, saves and pushes one step, so a
     * whole gesture becomes a single undo entry.
     */
    public final CropTransformer.TransformListener transformListener = new CropTransformer.TransformListener() {
        @Override
        public void onTransformChanged() {
            if (isViewVisible() && cropControlView != null) {
                cropControlView.invalidate();
            }
        }

        @Override
        public void onTransformEnd() {
            if (!isViewVisible()) {
                return;
            }
            saveCropState();
            pushStep(getCropStepStacker());
        }
    };

    /**
     * Maps dial progress 0..1 to degrees -45..45, so 0.5 gives 0 and 0.75 gives 22.5. rotateBy
     * gets the old angle minus the new one, so going from 10 to 22.5 passes -12.5. The new angle
     * is stored afterwards so the next delta is measured from it.
     */
    public final GestureCallback rotateListener = new GestureCallback() {
        @Override
        public void onProgress(float progress) {
            float rotation = cropControlView.circleScaleView.getProgress() * 90f - 45f;
            cropHelper.rotateBy(getCurrentCropInfo().rotation - rotation);
            getCurrentCropInfo().rotation = rotation;
        }

        @Override
        public void onReset() {
            cropControlView.setForceNotDrawLine(false);
            saveCropState();
            updateCropVisibility();
            pushStep(getCropStepStacker());
        }

        // Called to query the dial; it also switches guide lines off, and the answer is false.
        @Override
        public boolean isActive() {
            cropControlView.setForceNotDrawLine(true);
            return false;
        }
    };

    /**
     * Posted to the editor thread by applyStepUndo; it does the same viewport and zoom reset as
     * applyRestoredImage, after the undone round is removed.
     */
    private void applyUndoneImage() {
        if (isActivityInvalid()) {
            return;
        }
        int[] bounds = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImageForced(bounds[0], bounds[1], bounds[2], bounds[3], true);
        activity.refreshTransform();
    }

    @Override
    public void onViewCreated() {
        binding = CropMenuBinding.bind(contentView);
        // recyclerView must be bound before initMenus, which gives it its layout manager.
        recyclerView = binding.subMenuList;
        menuContainer = binding.cropLayout;
        initMenus();
    }

    /**
     * The slider and the wheel get the same maximum so their progress values match.
     */
    public final void setCorrectMax(int max) {
        cropControlView.scrollView.setMaxValue(max);
        cropControlView.wheelView.setMaxValue(max);
    }

    public final void refreshCropState() {
        setFeatureEnabled(false);
    }

    /**
     * The argument is not read, so every call makes the same updateProState call on the activity.
     */
    public final void setFeatureEnabled(boolean ignored) {
        activity.updateProState(23, false);
    }

    /**
     * Loads the stored value for the chosen axis into the wheel and sets its range: correctX or
     * correctY with max 30, correctZ with max 90. It does nothing outside the correct tab, and it
     * needs selectedCorrect to be set.
     */
    public final void syncCorrectProgress() {
        if (cropControlView == null) {
            return;
        }
        if (currentMode.id != MenuConst.MENU_CROP_CORRECT) {
            return;
        }
        RoundCropInfo roundCropInfo = getCurrentCropInfo();
        switch (selectedCorrect.id) {
            case MenuConst.MENU_CROP_CORRECT_VERTICAL:
                setCorrectMax(30);
                cropControlView.scrollView.setProgress(roundCropInfo.correctX);
                break;
            case MenuConst.MENU_CROP_CORRECT_HORIZONTAL:
                setCorrectMax(30);
                cropControlView.scrollView.setProgress(roundCropInfo.correctY);
                break;
            case MenuConst.MENU_CROP_CORRECT_CORRECT:
                setCorrectMax(90);
                cropControlView.scrollView.setProgress(roundCropInfo.correctZ);
                break;
            default:
                break;
        }
    }

    /**
     * Pushes the stored crop rect, scale, angle and a new Matrix built from the stored one into
     * the transformer, then reapplies the info to both overlay and transformer. Correction is
     * reapplied only when a value differs from the overlay's, and the ratio selection is redone,
     * with a toast, only when its index changed.
     */
    public final void restoreFromStep() {
        RoundCropInfo roundCropInfo = getCurrentCropInfo();
        if (roundCropInfo == null) {
            return;
        }
        cropHelper.setCropLeft(roundCropInfo.cropRectLeft);
        cropHelper.setCropTop(roundCropInfo.cropRectTop);
        cropHelper.setCropRight(roundCropInfo.cropRectRight);
        cropHelper.setCropBottom(roundCropInfo.cropRectBottom);
        cropHelper.setScale(roundCropInfo.minScale);
        cropHelper.setRotation(roundCropInfo.angle);
        cropHelper.setMatrix(new Matrix(roundCropInfo.matrix));
        updateCropView(true);
        if (roundCropInfo.correctX != cropControlView.correctX
                || roundCropInfo.correctY != cropControlView.correctY
                || roundCropInfo.correctZ != cropControlView.correctZ
                || roundCropInfo.autoFill != cropControlView.autoFill) {
            cropControlView.applyCorrection(getCurrentCropInfo());
        }
        if (ratioMenus.indexOf(selectedRatio) != roundCropInfo.ratioIndex) {
            ratioAdapter.callSelectPosition(roundCropInfo.ratioIndex);
            ToastUtils.showWithProgress(ratioMenus.get(roundCropInfo.ratioIndex).name, 0.15f);
        }
        syncCorrectProgress();
    }

    public final void updateUndoRedo() {
        activity.updateUndoRedo(getCropStepStacker().hasPrev(), getCropStepStacker().hasNext());
    }

    @Override
    public void onRootReady() {
        if (isViewInflated()) {
            refreshCropState();
        }
    }

    /**
     * Redo path. While hidden, a null step or a crop step is treated as a RoundStep from the
     * activity; restoreRoundStep ignores null. While visible, the passed step is ignored and the
     * panel's own stack moves forward with next().
     */
    @Override
    public void onStepApplied(EditStep step) {
        boolean isCrop = step == null || step.editType == FuncType.CROP;
        if (!isViewVisible()) {
            if (isCrop) {
                RoundStep<RoundCropInfo> roundStep = (RoundStep<RoundCropInfo>) step;
                restoreRoundStep(roundStep);
                refreshCropState();
            }
            return;
        }
        FuncStep<RoundCropInfo> cropStep = getCropStepStacker().next();
        restoreStep(cropStep);
        updateUndoRedo();
        restoreFromStep();
        updateCropVisibility();
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        // step must be non-null; when it carries a round, a copy of it goes into the crop pool.
        if (step.round != null) {
            RoundPool.getInstance().addCropRound(step.round.instanceCopy());
        }
        refreshCropState();
    }

    /**
     * Each new round is registered in the pool at once with an empty RoundCropInfo that has the
     * same id.
     */
    @Override
    public EditRound<RoundCropInfo> createRound(int roundId) {
        EditRound<RoundCropInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundCropInfo(round.id);
        RoundPool.getInstance().addCropRound(round);
        return round;
    }

    @Override
    public void onEditStart() {
        refreshCropState();
    }

    /**
     * Counts a correction as used when any axis differs from 0 by more than 0.005, so 0.004 is
     * unchanged and 0.006 is changed; autoFill being false also counts. The result is written to
     * usedCorrect as well.
     */
    public final boolean isCorrectChanged() {
        RoundCropInfo round = getCurrentCropInfo();
        boolean changed = Math.abs(round.correctX - 0f) > 0.005 || Math.abs(round.correctY - 0f) > 0.005 || Math.abs(round.correctZ - 0f) > 0.005 || !round.autoFill;
        return round.usedCorrect = changed;
    }

    /**
     * Since && binds tighter than ||, the ratio clause is true only for index 2 or higher, so the
     * free and original ratios do not count as a crop. The result is stored as usedCrop and shows
     * or hides the restore button; INVISIBLE keeps the button's layout space.
     */
    public final boolean updateCropVisibility() {
        boolean usedCrop = cropHelper.hasMatrixChanged() || getCurrentCropInfo().flip || getCurrentCropInfo().vFlip ||
                getCurrentCropInfo().ratioIndex != 0 && getCurrentCropInfo().ratioIndex != 1 || !GeometryUtil.isEqual(getCurrentCropInfo().rotation, 0f) || cropControlView.isCropChanged();
        usedCrop = usedCrop || isCorrectChanged();

        getCurrentCropInfo().usedCrop = usedCrop;
        if (restoreView != null) {
            restoreView.setVisibility(usedCrop ? View.VISIBLE : View.INVISIBLE);
        }
        return usedCrop;
    }

    /**
     * After a save, reports crop usage once if any pooled crop round used crop or correction; null
     * rounds and null infos are skipped, and the scan stops at the first hit.
     */
    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }
        boolean hasCrop = false;
        for (EditRound it : RoundPool.getInstance().getCropEditRoundList()) {
            if (it == null) {
                continue;
            }
            RoundCropInfo info = (RoundCropInfo) it.editInfo;
            if (info != null && (info.usedCrop || info.usedCorrect)) {
                hasCrop = true;
                break;
            }
        }
        if (hasCrop) {
            EventReporter.reportCropUsage();
        }
    }

    /**
     * Builds a fresh info from the transformer's crop rect, read after it is given its image size
     * again, with zeroed correction and autoFill on. updateValue copies it into the existing round
     * info, so the round object stays the same. Ratio and correct selection go back to the first
     * item, and a step is pushed so the reset can be undone.
     */
    public final void resetCropState() {
        cropHelper.setImageSize(cropHelper.getImageWidth(), cropHelper.getImageHeight());
        RoundCropInfo info = new RoundCropInfo(getEditId());
        info.freeRatio = cropControlView.ratioValues[0];
        info.pointFList = info.copyPointList(cropControlView.originalPoints);
        info.restore = true;
        info.cropRectLeft = cropHelper.getCropLeft();
        info.cropRectTop = cropHelper.getCropTop();
        info.cropRectRight = cropHelper.getCropRight();
        info.cropRectBottom = cropHelper.getCropBottom();
        info.correctX = 0f;
        info.correctY = 0f;
        info.correctZ = 0f;
        info.autoFill = true;
        getCurrentCropInfo().updateValue(info);
        updateCropView(true);
        syncCorrectProgress();
        cropControlView.applyCorrection(getCurrentCropInfo());
        ratioAdapter.callSelectPosition(0);
        correctAdapter.callSelectPosition(0);
        pushStep(getCropStepStacker());
    }

    @Override
    public void onShow() {
        // Order matters: initCropViews creates the overlay and cropHelper that the later calls
        // use.
        super.onShow();
        syncRoundId();
        initCropViews();
        setCropViewVisible(true);

        imageEditor.resumeRender();

        // The bottom list is shared with the activity, so this panel puts its own layout manager
        // and tab adapter back on each show.
        if (menuLayoutManager != null) {
            activity.bottomMenuList.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            activity.bottomMenuList.setAdapter(menuAdapter);
        }
        updateUndoRedo();
        setFeatureEnabled(true);
        menuAdapter.callSelectPosition(0);
        ratioAdapter.callSelectPosition(0);

        correctAdapter.callSelectPosition(0);

        // Item animations stay off until a scrolled ratio pick turns them back on.
        recyclerView.setItemAnimator(null);
        cropControlView.setVisibility(View.VISIBLE);
        cropControlView.setCurrentMode(0);
        activity.setToolbarVisible(false);
    }

    /**
     * Does nothing when canUndo is false. Otherwise it applies correction, takes the overlay's
     * result bitmap and, if the bitmap is valid, makes it the editor source; applyCropImage then
     * resets zoom to the new size.
     */
    public final void applyCropBitmap() {
        if (!canUndo()) {
            return;
        }
        cropControlView.applyCorrection(getCurrentCropInfo());
        Bitmap bitmap = cropControlView.getResultBitmap();
        if (BitmapUtil.isBitmapValid(bitmap)) {
            imageEditor.setSourceInternal(bitmap, false, this::applyCropImage);
        }
    }

    /**
     * Creates editInfo lazily, so callers get a RoundCropInfo whose id matches the round.
     */
    public final RoundCropInfo getCurrentCropInfo() {
        EditRound<RoundCropInfo> round = getCurrentRound(true);
        if (round.editInfo == null) {
            round.editInfo = new RoundCropInfo(round.id);
        }
        return round.editInfo;
    }

    public final StepStacker<FuncStep<RoundCropInfo>> getCropStepStacker() {
        return stepStack;
    }

    /**
     * Undo path, mirroring onStepApplied but moving the panel's stack back with prev(); while
     * hidden, the previous step is used to restore the image.
     */
    @Override
    public void onStepReplaced(EditStep step, EditStep prevStep) {
        boolean isCrop = step == null || step.editType == FuncType.CROP;
        if (!isViewVisible()) {
            if (isCrop) {
                applyStepUndo((RoundStep<RoundCropInfo>) step, (RoundStep) prevStep);
                refreshCropState();
            }
            return;
        }
        FuncStep<RoundCropInfo> cropStep = getCropStepStacker().prev();
        restoreStep(cropStep);
        updateUndoRedo();
        refreshCropState();
        restoreFromStep();
        updateCropVisibility();
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.redrawNow();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onEditFinish() {
    }

    @Override
    public void onEditCancel() {
        // Hides the overlay before the crop result is applied to the editor source.
        super.onEditCancel();
        setCropViewVisible(false);
        applyCropBitmap();
    }

    @Override
    public void onSelectRound(int currentEditId) {
        // Removes the crop round with the given edit id from the pool.
        RoundPool.getInstance().deleteCropRound(currentEditId);
    }

    public final void confirmCrop() {
        setDefaultInterceptDelay();
        if (updateCropVisibility()) { // 确定之前判断一次
            resetCropState();
            updateCropVisibility(); // 确定时修改一次
        }
    }

    /**
     * Does nothing while hidden. The step holds instanceCopy of the pool round for the current
     * edit id, or null when the pool has none; restoreStep reads a null round as an instruction to
     * delete the round.
     */
    public final void pushStep(StepStacker<FuncStep<RoundCropInfo>> stack) {
        if (!isViewVisible()) {
            return;
        }
        EditRound<RoundCropInfo> round = RoundPool.getInstance().findCropRound(getEditId());
        EditRound<RoundCropInfo> item = round != null ? round.instanceCopy() : null;
        FuncStep<RoundCropInfo> step = new FuncStep<>(FuncType.CROP, item, EditStatus.selectedBody);
        stack.push(step);
        updateUndoRedo();
        updateCropVisibility();
    }

    /**
     * The copy always goes into the pool, but it becomes the panel's editRound only while the
     * panel is shown.
     */
    public final void addRoundCopy(EditRound<RoundCropInfo> round) {
        EditRound<RoundCropInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addCropRound(roundCopy);
        if (isViewVisible()) {
            editRound = roundCopy;
        }
    }

    /**
     * A null step or round deletes the current round. With no current round, the step's round is
     * added; with the same id, its values are copied in; a different id leaves everything
     * unchanged.
     */
    public final void restoreStep(FuncStep<RoundCropInfo> step) {
        if (step != null && step.round != null) {
            EditRound<RoundCropInfo> round = getCurrentRound(false);
            if (round == null) {
                addRoundCopy(step.round);
            } else {
                if (round.id == step.round.id) {
                    copyRoundInfo(step.round);
                }
            }
        } else {
            RoundPool.getInstance().deleteCropRound(getEditId());
            clearCurrentRound();
        }
    }

    /**
     * Puts the step's round back into the pool, identifies again from the step's image path when
     * there is one, then queues the viewport reset on the editor thread.
     */
    public final void restoreRoundStep(RoundStep<RoundCropInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addCropRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage image = step.roundImage;
        if (image != null) {
            startIdentify(image.path);
        }
        imageEditor.postToThread(this::applyRestoredImage);
    }

    /**
     * Restores the image of the step being returned to, or clears the pre-pass texture when that
     * step has none. A null fromStep clears every crop round and skips the viewport reset;
     * otherwise only the round it added is deleted.
     */
    public final void applyStepUndo(RoundStep<RoundCropInfo> fromStep, RoundStep roundStep) {
        RoundStep.RoundImage image;
        if (roundStep != null && (image = roundStep.roundImage) != null) {
            startIdentify(image.path);
        } else {
            imageEditor.getPrePass().clearTexture();
            imageEditor.redrawNow();
        }

        if (fromStep == null) {
            RoundPool.getInstance().clearCropRound();
            return;
        }
        if (fromStep.round != null) {
            RoundPool.getInstance().deleteCropRound(fromStep.round.id);
        }
        imageEditor.postToThread(this::applyUndoneImage);
    }

    /**
     * Copies values into the existing info instead of replacing the round.
     */
    public final void copyRoundInfo(EditRound<RoundCropInfo> round) {
        getCurrentCropInfo().updateValue(round.editInfo);
    }

    public final void refreshCropView() {
        updateCropView(false);
    }

    /**
     * The dial is synced only in the rotate tab, using the inverse of the dial mapping: rotation
     * 22.5 gives (22.5 + 45) / 90 = 0.75.
     */
    public final void updateCropView(boolean applyToHelper) {
        if (cropControlView != null) {
            cropControlView.applyInfo(getCurrentCropInfo(), applyToHelper);
            if (currentMode.id == MenuConst.MENU_CROP_ROTATE) {
                cropControlView.circleScaleView.setProgress((getCurrentCropInfo().rotation + 45f) / 90f);
            }
        }
        updateCropVisibility();
    }

    public final void setCropViewVisible(boolean visible) {
        if (cropControlView != null) {
            cropControlView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Teardown when leaving the panel: rendering pauses, the overlay is hidden and recycled, the
     * transformer is reset and the step history is cleared, so the next show starts fresh. The
     * views are kept for reuse by initCropViews. The cache release pairs with initCache there.
     */
    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        syncRoundId();
        imageEditor.pauseRender();
        redrawPhoto();
        restoreView.setVisibility(View.GONE);
        cropControlView.setVisibility(View.GONE);
        cropControlView.recycle();
        cropHelper.reset();
        recyclerView.scrollToPosition(0);
        stepStack.clear();
        activity.setToolbarVisible(true);

        WarpCache.releaseCache();
    }

    /**
     * Copies live UI state into the current round. The wheel value goes to the axis field only in
     * the correct tab, the dial angle only in the rotate tab and the ratio index only in the crop
     * tab. Matrix, crop points, scale and crop rect are copied on every call, then the overlay is
     * redrawn.
     */
    public final void saveCropState() {
        RoundCropInfo round = getCurrentCropInfo();
        if (selectedCorrect != null && cropControlView != null && currentMode.id == MenuConst.MENU_CROP_CORRECT) {
            switch (selectedCorrect.id) {
                case MenuConst.MENU_CROP_CORRECT_VERTICAL:
                    round.correctX = cropControlView.scrollView.getProgress();
                    break;
                case MenuConst.MENU_CROP_CORRECT_HORIZONTAL:
                    round.correctY = cropControlView.scrollView.getProgress();
                    break;
                case MenuConst.MENU_CROP_CORRECT_CORRECT:
                    round.correctZ = cropControlView.scrollView.getProgress();
                    break;
                default:
                    break;
            }
        }
        if (cropControlView != null && currentMode.id == MenuConst.MENU_CROP_ROTATE) {
            round.rotation = cropControlView.circleScaleView.getProgress() * 90f - 45f;
        }
        if (selectedRatio != null && currentMode.id == MenuConst.MENU_CROP_CROP) {
            int index = ratioAdapter.indexOfSelected();
            if (index <= 1) {
                round.ratioIndex = index;
            } else {
                round.ratioIndex = index;
            }
        }
        // Stores a Matrix built from the transformer's matrix, so later transforms do not change
        // the saved round.
        round.matrix = new Matrix(new Matrix(cropHelper.getMatrix()));
        round.pointFList = round.copyPointList(cropControlView.cropPoints);
        round.freeRatio = cropControlView.ratioValues[1];
        round.minScale = cropHelper.getScale();
        round.cropRectLeft = cropHelper.getCropLeft();
        round.cropRectTop = cropHelper.getCropTop();
        round.cropRectRight = cropHelper.getCropRight();
        round.cropRectBottom = cropHelper.getCropBottom();
        refreshCropView();
    }

    public final void syncRoundId() {
        imageEditor.redrawNow();
    }

    @Override
    public void onTouch(MotionEvent event) {
    }

    /**
     * The restore button (30dp tall, centered, 7dp bottom margin) and the overlay with its
     * transformer and listeners are built only on the first call. Every call lays the image out
     * for the current viewport and reloads the bitmap.
     */
    public final void initCropViews() {
        if (restoreView == null) {
            restoreView = new RestoreView(activity);
            restoreView.setBackgroundResource(R.drawable.xt_shape_bg_ffffbe83_5dp);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(30.0f));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.setMargins(0, 0, 0, ScreenUtils.dpToPx(7.0f));
            activity.panelContainer.addView(restoreView, layoutParams);
            restoreView.setOnClickListener(this::onRestoreClick);
        }

        if (cropControlView == null) {
            cropControlView = new CropControlView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            cropControlView.setVisibility(View.VISIBLE);
            cropControlView.setTransformHelper(activity.getZoomController());
            getContainer().addView(cropControlView, layoutParams);
            cropHelper = new CropTransformer();
            cropHelper.setListener(transformListener);
            cropControlView.setCropTransformHelper(cropHelper);
            cropControlView.scrollView.setOnScrollListener(scrollListener);
            cropControlView.circleScaleView.setCircleScaleCallback(rotateListener);
        }
        int[] bounds = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImage(bounds[0], bounds[1], bounds[2], bounds[3]);
        cropHelper.layoutImage(bounds[0], bounds[1], bounds[2], bounds[3], true);
        RoundStep step = activity.getCurrentStep();
        // Uses the current step's image when there is one, otherwise the media being edited; plain
        // paths and URI strings are decoded in different ways.
        String path = step != null && step.roundImage != null ? step.roundImage.path : activity.editMedia.editUri;
        Bitmap bitmap;
        if (!UriUtils.isUriString(path)) {
            bitmap = BitmapUtil.loadBitmap(path);
        } else {
            bitmap = BitmapUtil.decodeUriBitmap(activity, Uri.parse(path));
        }
        // If no bitmap loads, the method returns before the cache and the crop listener are set
        // up.
        if (bitmap == null) {
            return;
        }
        WarpCache.initCache(bitmap, new Size(bounds[2], bounds[3]));
        cropControlView.post(() -> onBitmapLoaded(bitmap));
        cropControlView.setOnCropListener(cropListener);
    }

    public final void initMenus() {
        List<MenuBean> menus = new ArrayList<>();
        menus.add(new MenuBean(MenuConst.MENU_CROP_CROP, getString(R.string.menu_crop_crop), "crop"));
        menus.add(new MenuBean(MenuConst.MENU_CROP_ROTATE, getString(R.string.menu_crop_rotate), "rotate"));
        menus.add(new MenuBean(MenuConst.MENU_CROP_CORRECT, getString(R.string.menu_crop_correct), "correct"));
        menuAdapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean menuBean) {
                return menuBean.name;
            }
        };
        // Three tabs share the width left after 44dp of padding on each side; at 1080 px with 44dp
        // as 132 px, each tab is (1080 - 264) / 3 = 272 px.
        menuAdapter.setItemWidth((int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(44.0f) * 2) / 3f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setCompact(false);
        menuAdapter.setListener(menuListener);
        menuAdapter.setData(menus);

        menuLayoutManager = new SmoothLinearLayoutManager(activity);
        menuLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        activity.bottomMenuList.setLayoutManager(menuLayoutManager);
        activity.bottomMenuList.setAdapter(menuAdapter);

        ratioLayoutManager = new LinearLayoutManager(activity);
        ratioLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(ratioLayoutManager);
        // Positions in this list become ratioIndex values, so adding or reordering items changes
        // the meaning of stored indexes and of ratioValues lookups.
        ratioMenus = new ArrayList<>(12);
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_FREE, getString(R.string.menu_crop_free), R.drawable.xt_selector_crop_free, "free"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_ORIGINAL, getString(R.string.menu_crop_original), R.drawable.xt_selector_crop_original, "original"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_1_1, getString(R.string.menu_crop_1_1), R.drawable.xt_selector_crop_1_1, "1:1"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_4_5, getString(R.string.menu_crop_4_5), R.drawable.xt_selector_crop_4_5, "4:5"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_5_4, getString(R.string.menu_crop_5_4), R.drawable.xt_selector_crop_5_4, "5:4"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_3_4, getString(R.string.menu_crop_3_4), R.drawable.xt_selector_crop_3_4, "3:4"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_4_3, getString(R.string.menu_crop_4_3), R.drawable.xt_selector_crop_4_3, "4:3"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_2_3, getString(R.string.menu_crop_2_3), R.drawable.xt_selector_crop_2_3, "2:3"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_3_2, getString(R.string.menu_crop_3_2), R.drawable.xt_selector_crop_3_2, "3:2"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_9_16, getString(R.string.menu_crop_9_16), R.drawable.xt_selector_crop_9_16, "9:16"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_16_9, getString(R.string.menu_crop_16_9), R.drawable.xt_selector_crop_16_9, "16:9"));
        ratioMenus.add(new MenuBean(MenuConst.MENU_CROP_1_2, getString(R.string.menu_crop_1_2), R.drawable.xt_selector_crop_1_2, "1:2"));
        ratioAdapter = new MenuAdapter3();
        ratioAdapter.setData(ratioMenus);
        ratioAdapter.setListener(adapterListener);
        ratioAdapter.setProCheckEnabled(false);
        // Item width is a fifth and a half of the screen, so about 5.5 ratio items show at once.
        ratioAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 5.5f));
        ratioAdapter.setItemMargin(0);
        ratioAdapter.setFullWidthWhenFew(false);

        rotateMenus = new ArrayList<>(3);
        rotateMenus.add(new NotClickableMenu(MenuConst.MENU_CROP_ROTATE_90, getString(R.string.menu_crop_rotate_90), R.drawable.xt_selector_crop_rotate_90, "rotate"));
        rotateMenus.add(new NotClickableMenu(MenuConst.MENU_CROP_VERTICAL, getString(R.string.menu_crop_vertical), R.drawable.xt_selector_crop_vertical, "vertical"));
        rotateMenus.add(new NotClickableMenu(MenuConst.MENU_CROP_HORIZONTAL, getString(R.string.menu_crop_horizontal1), R.drawable.xt_selector_crop_horizontal, "horizontal"));
        rotateAdapter = new NotClickableMenuAdapter();
        rotateAdapter.setData(rotateMenus);
        rotateAdapter.setListener(adapterListener);
        rotateAdapter.setProCheckEnabled(false);
        rotateAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4f));
        rotateAdapter.setItemMargin(0);
        rotateAdapter.setFullWidthWhenFew(false);

        correctMenus = new ArrayList<>();
        CircleMenuBean bean1 = new CircleMenuBean(MenuConst.MENU_CROP_CORRECT_VERTICAL, getString(R.string.menu_crop_vertical), R.drawable.xt_selector_crop_correct_horizontal, true, "vertical");
        correctMenus.add(bean1);
        CircleMenuBean bean2 = new CircleMenuBean(MenuConst.MENU_CROP_CORRECT_HORIZONTAL, getString(R.string.menu_crop_horizontal1), R.drawable.xt_selector_crop_correct_vertical, true, "horizontal");
        correctMenus.add(bean2);
        correctAdapter = new MenuAdapter3();
        correctAdapter.setData(correctMenus);
        correctAdapter.setListener(adapterListener);
        correctAdapter.setProCheckEnabled(false);
        correctAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 3f));
        correctAdapter.setItemMargin(0);
        correctAdapter.setFullWidthWhenFew(false);
    }

    @Override
    public int getFuncType() {
        return FuncType.CROP;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_crop_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }
}
