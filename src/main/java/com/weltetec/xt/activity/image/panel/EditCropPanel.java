/*
 * Runs the image editor's crop screen, with three bottom modes (ratio crop, rotate/flip,
 * perspective correction), each showing its own sub-menu list above a CropControlView overlay and
 * a restore button. Gestures reach the panel through listener fields at the end of the class.
 * These write view and CropTransformHelper state into the round's RoundCropInfo via saveCropInfo,
 * then push a FuncStep onto the panel's step stack, which in-panel undo/redo replays through
 * applyFuncStep and restoreCropFromInfo. initCropViews, called from onShow, must run before
 * handlers touch the overlay or helper, and onHide releases both together with CropBitmapManager.
 * Done renders the result bitmap into the image editor, and onSave reports analytics over every
 * crop round in RoundPool.
 */
package com.weltetec.xt.activity.image.panel;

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

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.CropTransformHelper;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.CircleMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.manager.CropBitmapManager;
import app.billing.EventReporter;
import com.weltetec.xt.manager.EditAnalytics;
import app.util.UriUtils;
import app.util.GeometryUtil;
import com.weltetec.xt.util.BitmapUtil;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCropInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.NotClickableMenuAdapter;
import com.weltetec.xt.view.manual.CropControlView;
import com.weltetec.xt.view.manual.CropRestoreView;
import com.weltetec.xt.view.manual.crop.CropScrollView;
import com.weltetec.xt.view.CircleScaleCallback;
import com.weltetec.xt.config.PanelType;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 裁剪
 */
@SuppressLint("NonConstantResourceId")
public class EditCropPanel extends BaseEditPanel<RoundCropInfo> {

    @BindView(R.id.ll_crop)
    LinearLayout mLlCrop;

    /**
     * Shared sub-menu list; onBottomMenuSelected swaps its adapter between the ratio, rotate and
     * correct adapters, so only one sub-menu is attached at a time.
     */
    @BindView(R.id.rv_crop_sub_menu)
    RecyclerView mRvCropSubMenu;

    // 还原按钮
    private CropRestoreView restoreView;
    // 裁剪控制视图
    private CropControlView cropControlView;
    // 裁剪变换
    private CropTransformHelper cropTransformHelper;

    // 菜单适配器
    private MenuAdapter4 bottomMenuAdapter,
            ratioMenuAdapter,
            rotateMenuAdapter,
            correctMenuAdapter;

    // 底部布局管理
    private LinearLayoutManager bottomLayoutManager,
            subMenuLayoutManager;

    // 底部菜单
    private MenuBean selectedMenu;

    // 二级菜单

    // 比例菜单
    private List<MenuBean> ratioMenus;
    /**
     * Last item that reached the fallback (ratio) branch of onSubMenuSelected; stays null until
     * one does, so indexOf on it returns -1 in restoreCropFromInfo.
     */
    private MenuBean selectedRatioMenu;

    // 旋转菜单
    private List<MenuBean> rotateMenus;

    // 校正菜单
    private List<MenuBean> correctMenus;
    /**
     * Chooses which correction axis the single shared slider edits; saveCropInfo and
     * updateCorrectSliders map its id to correctX, correctY or correctZ.
     */
    private MenuBean selectedCorrectMenu;

    public EditCropPanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    @Override
    protected int getStubViewId() {
        return R.id.stub_crop_panel;
    }

    @Override
    public int getEditType() {
        // Tag stamped on every FuncStep in pushCropStep; onUndo and onRedo compare a global step's
        // editType with this value to decide whether the step belongs to this panel.
        return 31;
    }

    @Override
    public com.weltetec.xt.feature.FeatureIntro getFeatureIntro() {
        return null;
    }

    @Override
    protected void onBackFinish() {

    }

    @Override
    protected EditRound<RoundCropInfo> createRound(int roundId) {
        // A new round starts with an empty RoundCropInfo carrying the round's id and is registered
        // in RoundPool, so pushCropStep's findCropRound and onSave's round list can reach it.
        EditRound<RoundCropInfo> newRound = new EditRound<>(roundId);
        newRound.editInfo = new RoundCropInfo(newRound.id);
        RoundPool.getInstance().addCropRound(newRound);
        return newRound;
    }

    @Override
    protected void deleteRound(int roundId) {
        // Removes the round from the shared pool, the counterpart of the registration in
        // createRound.
        RoundPool.getInstance().deleteCropRound(roundId);
    }

    /**
     * Sets one maximum on both the slider and its scale view so the two share a range.
     */
    private void setCorrectMaxValue(int value) {
        cropControlView.correctScrollView.setMaxValue(value);
        cropControlView.correctScaleView.setMaxValue(value);
    }

    private void updateProState() {
        updateProState(false);
    }

    /**
     * Both overloads end in this call, which reports function 23 to the activity with false
     * whatever argument is passed.
     */
    private void updateProState(boolean vip) {
        activity.updateFuncProState(23, false);
    }

    /**
     * Acts only in correction mode (bottom menu 515): picks the slider range by axis, 30 for ids
     * 518 and 519 and 90 for 517, then moves the slider to the stored value. For example, axis 519
     * with correctY 12 gives max 30 and progress 12.
     */
    private void updateCorrectSliders() {
        if (cropControlView == null || selectedMenu.id != 515) return;

        RoundCropInfo cropInfo = getCropInfo();
        int id = selectedCorrectMenu.id;
        if (id == 518) {
            setCorrectMaxValue(30);
            cropControlView.correctScrollView.setProgress(cropInfo.correctX);
        } else if (id == 519) {
            setCorrectMaxValue(30);
            cropControlView.correctScrollView.setProgress(cropInfo.correctY);
        } else if (id == 517) {
            setCorrectMaxValue(90);
            cropControlView.correctScrollView.setProgress(cropInfo.correctZ);
        }
    }

    /**
     * Pushes stored crop state back into the helper and views after an undo or redo moved
     * RoundCropInfo; the helper gets its rect, min scale and angle before updateCropView(true)
     * replays the matrix.
     */
    private void restoreCropFromInfo() {
        RoundCropInfo cropInfo = getCropInfo();
        if (cropInfo == null) {
            return;
        }

        cropTransformHelper.setCropRectLeft(cropInfo.cropRectLeft);
        cropTransformHelper.setCropRectTop(cropInfo.cropRectTop);
        cropTransformHelper.setCropRectRight(cropInfo.cropRectRight);
        cropTransformHelper.setCropRectBottom(cropInfo.cropRectBottom);
        cropTransformHelper.setMinScale(cropInfo.minScale);
        cropTransformHelper.setAngle(cropInfo.angle);
        // new Matrix(src) copies the values, so later transforms in the helper leave the stored
        // matrix untouched.
        cropTransformHelper.setMatrix(new Matrix(cropInfo.matrix));

        updateCropView(true);

        // Correction is re-applied only when a stored axis value or autoFill differs from what the
        // view currently holds, so steps that leave correction unchanged skip applyCorrect.
        if (cropInfo.correctX != cropControlView.correctX
                || cropInfo.correctY != cropControlView.correctY
                || cropInfo.correctZ != cropControlView.correctZ
                || cropInfo.autoFill != cropControlView.autoFill) {
            cropControlView.applyCorrect(getCropInfo());
        }

        // Re-selects the stored ratio item and shows its name as a tip whenever it differs from
        // the current selection; with no ratio selected yet the index is -1, so any stored index
        // triggers this.
        int ratioIndex = ratioMenus.indexOf(selectedRatioMenu);
        if (ratioIndex != cropInfo.ratioIndex) {
            ratioMenuAdapter.callSelectPosition(cropInfo.ratioIndex);
            ToastUtils.showTip(ratioMenus.get(cropInfo.ratioIndex).name, 0.15f);
        }

        // Runs last so the slider reflects the correction values restored above.
        updateCorrectSliders();
    }

    /**
     * Undo/redo buttons follow only the panel's own step stack while it is showing, not the
     * activity's global history.
     */
    private void updateUndoRedoState() {
        activity.updateUndoRedo(getCropStepStacker().hasPrev(), getCropStepStacker().hasNext());
    }

    /**
     * Any axis whose magnitude exceeds 0.005, or autoFill turned off, counts as a used correction;
     * the flag is written into cropInfo.usedCorrect, which recordCropStats and onSave read. For
     * example, correctX 0.004 stays unused while 0.01 counts.
     */
    private boolean checkUsedCorrect() {
        RoundCropInfo cropInfo = getCropInfo();
        cropInfo.usedCorrect = Math.abs(cropInfo.correctX - 0.0F) > 0.005
                || Math.abs(cropInfo.correctY - 0.0F) > 0.005
                || Math.abs(cropInfo.correctZ - 0.0F) > 0.005
                || !cropInfo.autoFill;
        return cropInfo.usedCorrect;
    }

    /**
     * Ratio indices 0 and 1 are the first two ratio items (free and original), so choosing either
     * one alone does not mark the crop as used.
     */
    private boolean checkUsedCrop() {
        boolean imageModified = cropTransformHelper.isChanged()
                || getCropInfo().flip
                || getCropInfo().vFlip
                || (getCropInfo().ratioIndex != 0 && getCropInfo().ratioIndex != 1)
                || !GeometryUtil.isEqual(getCropInfo().rotation, 0.0F)
                || cropControlView.isDeformed();

        // Because of the short-circuit ||, checkUsedCorrect, and with it the usedCorrect flag, is
        // refreshed here only when imageModified is false.
        getCropInfo().usedCrop = imageModified || checkUsedCorrect();

        if (restoreView != null) {
            // The restore button is hidden with INVISIBLE while there is nothing to undo and shown
            // once any crop or correction is in effect.
            restoreView.setVisibility(!getCropInfo().usedCrop ? View.INVISIBLE : View.VISIBLE);
        }

        return getCropInfo().usedCrop;
    }

    /**
     * Builds a default RoundCropInfo (free ratio, original points, zero correction, autoFill on,
     * restore flag) and copies it into the live info with updateValue, then redraws the view and
     * resets the ratio and correct selections to their first items. The final push records the
     * reset as its own undoable step.
     */
    private void resetCrop() {
        cropTransformHelper.setCropSize(cropTransformHelper.getOriginWidth(), cropTransformHelper.getOriginHeight());

        // The crop rect read below comes after setCropSize, so it reflects the helper's state once
        // the size is back to the original width and height.
        RoundCropInfo restoreInfo = new RoundCropInfo(getRoundId());

        restoreInfo.freeRatio = cropControlView.ratios[0];
        restoreInfo.pointFList = restoreInfo.copyPointList(cropControlView.originPoints);
        restoreInfo.restore = true;

        restoreInfo.cropRectLeft = cropTransformHelper.getCropRectLeft();
        restoreInfo.cropRectTop = cropTransformHelper.getCropRectTop();
        restoreInfo.cropRectRight = cropTransformHelper.getCropRectRight();
        restoreInfo.cropRectBottom = cropTransformHelper.getCropRectBottom();

        restoreInfo.correctX = 0.0F;
        restoreInfo.correctY = 0.0F;
        restoreInfo.correctZ = 0.0F;
        restoreInfo.autoFill = true;

        getCropInfo().updateValue(restoreInfo);

        updateCropView(true);
        updateCorrectSliders();

        cropControlView.applyCorrect(getCropInfo());
        ratioMenuAdapter.callSelectPosition(0);
        correctMenuAdapter.callSelectPosition(0);

        pushCropStep(getCropStepStacker());
    }

    /**
     * Does nothing without a loaded image. Correction is applied before getResultBitmap so the
     * rendered bitmap includes it, and only a valid bitmap is passed to replaceImage.
     */
    private void applyCropResult() {
        if (!hasImage()) return;

        cropControlView.applyCorrect(getCropInfo());
        Bitmap resultBitmap = cropControlView.getResultBitmap();
        if (BitmapUtil.isBitmapValid(resultBitmap)) {
            imageEditor.replaceImage(resultBitmap, false, result -> {
                // The panel may be detached by the time the replacement finishes; the result is
                // then dropped.
                if (isDetached()) return;

                // Viewport entries 0 to 3 feed updateViewport, and entries 2 and 3 also serve as
                // the new image width and height.
                int[] displayViewSize = imageEditor.getViewportHelper().getViewport();
                // The view and size updates are posted with runOnUiThread, so they run on the UI
                // thread.
                activity.runOnUiThread(() -> {
                    activity.transformHelper.updateViewport(
                            displayViewSize[0],
                            displayViewSize[1],
                            displayViewSize[2],
                            displayViewSize[3],
                            true
                    );
                    activity.refreshImage();
                    activity.updateImageSize(displayViewSize[2], displayViewSize[3]);
                });
            });
        }
    }

    /**
     * Runs on done. crop_done is always reported, while crop_donewithedit (and the model variant)
     * needs checkUsedCrop, which also refreshes usedCrop and the restore button. The ratio event
     * name embeds innerName, so the 4:5 item yields crop_4:5_done.
     */
    private void recordCropStats() {
        EventReporter.report("crop_done", "3.5.0");
        if (checkUsedCrop()) {
            EventReporter.report("crop_donewithedit", "3.5.0");
            if (activity.isModelImage) {
                EventReporter.report("model_crop_done", "3.5.0");
            }
        }

        RoundCropInfo info = getCropInfo();
        if (info != null) {
            if (info.flip) {
                EventReporter.report("crop_horizontal_done", "3.5.0");
            }
            if (info.angle != 0) {
                EventReporter.report("crop_rotate_done", "3.5.0");
            }
            if (checkUsedCorrect()) {
                EventReporter.report("crop_correct_done", "3.5.0");
            }
            if (selectedRatioMenu != null) {
                EventReporter.report("crop_" + selectedRatioMenu.innerName + "_done", "3.5.0");
            }
            // usedCorrect was refreshed by the checkUsedCorrect call just above, so this reads the
            // current value.
            if (info.usedCorrect) {
                EventReporter.report("correct_donewithedit", "3.5.0");
            }
            if (info.correctZ != 0.0F) {
                EventReporter.report("correct_straighten_done", "3.5.0");
            }
            if (info.correctY != 0.0F) {
                EventReporter.report("correct_vertical_done", "3.5.0");
            }
            if (info.correctX != 0.0F) {
                EventReporter.report("correct_horizontal_done", "3.5.0");
            }
        }
    }

    /**
     * Fills in an empty RoundCropInfo when the round has none, so every caller works on the single
     * info object owned by the current round.
     */
    private RoundCropInfo getCropInfo() {
        EditRound<RoundCropInfo> cropRound = getEditRound(true);
        if (cropRound.editInfo == null) {
            cropRound.editInfo = new RoundCropInfo(cropRound.id);
        }
        return cropRound.editInfo;
    }

    /**
     * Typed view of the base class's stack; in-panel undo/redo and pushCropStep all go through it.
     */
    private StepStacker<FuncStep<RoundCropInfo>> getCropStepStacker() {
        return stepStacker;
    }

    /**
     * On the first call it creates the restore button above the panel and the crop overlay inside
     * the panel container, then wires the helper and listeners; later calls reuse them. Every call
     * then syncs the viewport, decodes the current source image, initialises CropBitmapManager and
     * posts the initial save and step.
     */
    private void initCropViews() {
        if (restoreView == null) {
            restoreView = new CropRestoreView(activity);
            restoreView.setBackgroundResource(R.drawable.xt_shape_bg_ffffbe83_5dp);

            FrameLayout.LayoutParams restoreLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(30));
            restoreLP.gravity = Gravity.CENTER_HORIZONTAL;
            restoreLP.setMargins(0, 0, 0, ScreenUtils.dpToPx(7));
            activity.flAbovePanelContainer.addView(restoreView, restoreLP);
            restoreView.setOnClickListener(v -> onRestoreClick());
        }

        if (cropControlView == null) {
            cropControlView = new CropControlView(activity);
            FrameLayout.LayoutParams cropCtrlLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cropCtrlLp.gravity = Gravity.CENTER;

            cropControlView.setVisibility(View.VISIBLE);
            cropControlView.setTransformHelper(activity.getTransformHelper());
            getPanelContainer().addView(cropControlView, cropCtrlLp);

            cropTransformHelper = new CropTransformHelper();
            cropTransformHelper.setCallback(cropTransformListener);
            cropControlView.setCropTransformHelper(cropTransformHelper);
            cropControlView.correctScrollView.setOnScrollListener(cropScrollListener);
            cropControlView.rotateView.setCircleScaleCallback(circleScaleListener);
        }

        // One viewport array feeds both the activity's transform helper and the crop helper so
        // they share one rect; entries 2 and 3 become the original image size passed to
        // CropBitmapManager.
        int[] rectList = imageEditor.getViewportHelper().getViewport();
        activity.getTransformHelper().setViewport(rectList[0], rectList[1], rectList[2], rectList[3]);
        cropTransformHelper.setViewport(rectList[0], rectList[1], rectList[2], rectList[3], true);

        final Size originImageSize = new Size(rectList[2], rectList[3]);
        final RoundStep lastRoundStep = activity.getLastRoundStep();

        RoundStep.RoundImage roundImage;
        String path = null;

        // The image recorded by the activity's last round step is used when there is one;
        // otherwise the media's edit URI is decoded.
        if (lastRoundStep != null
                && (roundImage = lastRoundStep.roundImage) != null) {
            path = roundImage.path;
        } else {
            path = activity.editMedia.editUri;
        }

        Bitmap bitmap = null;

        if (!UriUtils.isUri(path)) {
            bitmap = BitmapUtil.decodeFile(path);
        } else {
            // 从相册传过来的图片, 是 uri 地址
            bitmap = BitmapUtil.decodeUri(activity, Uri.parse(path));
        }

        CropBitmapManager.init(bitmap, originImageSize);

        Bitmap cropBitmap = bitmap;

        // Posting to the view queues setImage behind pending view work; the save then captures the
        // initial state and the push makes it the baseline step that undo returns to.
        cropControlView.post(() -> {
            cropControlView.setImage(cropBitmap);
            saveCropInfo();
            // 记录初始步骤
            pushCropStep(stepStacker);
        });

        cropControlView.setOnCropListener(cropControlListener);
    }

    /**
     * ratioMenus order matters: a position in it is what RoundCropInfo.ratioIndex stores, and
     * cropControlView.ratios is indexed by the same position. The bottom menu goes into the
     * activity's rlBottomMenu, and the three sub-menu adapters take turns in mRvCropSubMenu.
     */
    private void initMenus() {
        List<MenuBean> bottomMenus = new ArrayList<>();
        bottomMenus.add(new MenuBean(514, getString(R.string.menu_crop_crop),
                R.drawable.selector_crop_crop, "crop"));
        bottomMenus.add(new MenuBean(513, getString(R.string.menu_crop_rotate),
                R.drawable.selector_crop_rotate, "rotate"));
        bottomMenus.add(new MenuBean(515, getString(R.string.menu_crop_correct),
                R.drawable.selector_crop_correct, "correct"));
        bottomMenuAdapter = new MenuAdapter4();
        bottomMenuAdapter.setShowProTag(false);
        bottomMenuAdapter.setSmoothScroll(true);
        // Item widths are fractions of the screen width; on a 1080px screen the bottom items are
        // 216px, and the ratio, rotate and correct items are about 196px, 270px and 360px.
        bottomMenuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 5f));
        bottomMenuAdapter.setItemMargin(0);
        bottomMenuAdapter.setShowRedDot(false);
        bottomMenuAdapter.setOnSelectListener(onBottomMenuSelected);
        bottomMenuAdapter.setData(bottomMenus);
        bottomLayoutManager = new SmoothLinearLayoutManager(activity);
        bottomLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        activity.rlBottomMenu.setLayoutManager(bottomLayoutManager);
        activity.rlBottomMenu.setAdapter(bottomMenuAdapter);

        subMenuLayoutManager = new LinearLayoutManager(activity);
        subMenuLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvCropSubMenu.setLayoutManager(subMenuLayoutManager);

        // 裁切
        ratioMenus = new ArrayList<>(12);
        ratioMenus.add(new MenuBean(501, getString(R.string.menu_crop_free),
                R.drawable.selector_crop_free, "free"));
        ratioMenus.add(new MenuBean(500, getString(R.string.menu_crop_original),
                R.drawable.selector_crop_original, "original"));
        ratioMenus.add(new MenuBean(502, getString(R.string.menu_crop_1_1),
                R.drawable.selector_crop_1_1, "1:1"));
        ratioMenus.add(new MenuBean(503, getString(R.string.menu_crop_4_5),
                R.drawable.selector_crop_4_5, "4:5"));
        ratioMenus.add(new MenuBean(504, getString(R.string.menu_crop_5_4),
                R.drawable.selector_crop_5_4, "5:4"));
        ratioMenus.add(new MenuBean(505, getString(R.string.menu_crop_3_4),
                R.drawable.selector_crop_3_4, "3:4"));
        ratioMenus.add(new MenuBean(506, getString(R.string.menu_crop_4_3),
                R.drawable.selector_crop_4_3, "4:3"));
        ratioMenus.add(new MenuBean(507, getString(R.string.menu_crop_2_3),
                R.drawable.selector_crop_2_3, "2:3"));
        ratioMenus.add(new MenuBean(508, getString(R.string.menu_crop_3_2),
                R.drawable.selector_crop_3_2, "3:2"));
        ratioMenus.add(new MenuBean(509, getString(R.string.menu_crop_9_16),
                R.drawable.selector_crop_9_16, "9:16"));
        ratioMenus.add(new MenuBean(510, getString(R.string.menu_crop_16_9),
                R.drawable.selector_crop_16_9, "16:9"));
        ratioMenus.add(new MenuBean(511, getString(R.string.menu_crop_1_2),
                R.drawable.selector_crop_1_2, "1:2"));
        ratioMenuAdapter = new MenuAdapter4();
        ratioMenuAdapter.setData(ratioMenus);
        ratioMenuAdapter.setOnSelectListener(onSubMenuSelected);
        ratioMenuAdapter.setShowProTag(false);
        ratioMenuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 5.5f));
        ratioMenuAdapter.setItemMargin(0);
        ratioMenuAdapter.setShowRedDot(false);

        // 旋转
        rotateMenus = new ArrayList<>(3);
        // Rotate items are actions: onSubMenuSelected toggles a flip or adds 90 degrees on each
        // tap.
        rotateMenus.add(new NotClickableMenu(522, getString(R.string.menu_crop_rotate_90),
                R.drawable.selector_crop_rotate_90, "rotate"));
        rotateMenus.add(new NotClickableMenu(523, getString(R.string.menu_crop_vertical),
                R.drawable.selector_crop_vertical, "vertical"));
        rotateMenus.add(new NotClickableMenu(512, getString(R.string.menu_crop_horizontal1),
                R.drawable.selector_crop_horizontal, "horizontal"));
        rotateMenuAdapter = new NotClickableMenuAdapter();
        rotateMenuAdapter.setData(rotateMenus);
        rotateMenuAdapter.setOnSelectListener(onSubMenuSelected);
        rotateMenuAdapter.setShowProTag(false);
        rotateMenuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4f));
        rotateMenuAdapter.setItemMargin(0);
        rotateMenuAdapter.setShowRedDot(false);

        // 校正
        correctMenus = new ArrayList<>();

        // Ids 518 and 519 are the axes that saveCropInfo and updateCorrectSliders map to correctX
        // and correctY.
        CircleMenuBean cmb2 = new CircleMenuBean(518, getString(R.string.menu_crop_vertical),
                R.drawable.selector_crop_correct_horizontal, true, "vertical");
        correctMenus.add(cmb2);

        CircleMenuBean cmb3 = new CircleMenuBean(519, getString(R.string.menu_crop_horizontal1),
                R.drawable.selector_crop_correct_vertical, true, "horizontal");
        correctMenus.add(cmb3);
        correctMenuAdapter = new MenuAdapter4();
        correctMenuAdapter.setData(correctMenus);
        correctMenuAdapter.setOnSelectListener(onSubMenuSelected);
        correctMenuAdapter.setShowProTag(false);
        correctMenuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 3f));
        correctMenuAdapter.setItemMargin(0);
        correctMenuAdapter.setShowRedDot(false);
    }

    /**
     * Resets only when something is in use; the second checkUsedCrop re-evaluates the reset state
     * so the restore button hides again.
     */
    private void onRestoreClick() {
        stopFlash();
        if (checkUsedCrop()) {
            resetCrop();
            checkUsedCrop();
        }
    }

    /**
     * Ignored while the panel is hidden, for example when the posted initial save runs after
     * onHide. The step stores the result of instanceCopy instead of the live round, and holds null
     * when the pool has no round for this id; applyFuncStep then treats it as an empty step and
     * deletes the round.
     */
    private void pushCropStep(StepStacker<FuncStep<RoundCropInfo>> stack) {
        if (!isPanelShowing()) return;

        EditRound<RoundCropInfo> stepRound = RoundPool.getInstance().findCropRound(getRoundId());
        EditRound<RoundCropInfo> recordRound = null;
        if (stepRound != null) {
            recordRound = stepRound.instanceCopy();
        }

        FuncStep<RoundCropInfo> funcStep = new FuncStep<>(
                31,
                recordRound,
                EditStatus.selectedBody
        );
        stack.push(funcStep);

        updateUndoRedoState();
        // Refreshes usedCrop and the restore button to match the step just recorded.
        checkUsedCrop();
    }

    /**
     * Registers the instanceCopy result in the pool and makes it the current round only while the
     * panel is showing.
     */
    private void addCropRound2(EditRound<RoundCropInfo> cropRound) {
        EditRound<RoundCropInfo> newRound = cropRound.instanceCopy();
        RoundPool.getInstance().addCropRound(newRound);
        if (isPanelShowing()) {
            this.currentRound = newRound;
        }
    }

    /**
     * With a round in the step, a missing current round is re-created from it, and a current round
     * with the same id takes its values; a different id is left alone. A null step or round
     * deletes the current round and refreshes the view.
     */
    private void applyFuncStep(FuncStep<RoundCropInfo> step) {
        if (step != null && step.round != null) {
            EditRound<RoundCropInfo> editRound = getEditRound(false);
            if (editRound == null) {
                addCropRound2(step.round);
            } else {
                if (editRound.id == step.round.id) {
                    copyRoundInfo(step.round);
                }
            }
        } else {
            // 步骤为空时，删除当前轮
            RoundPool.getInstance().deleteCropRound(getRoundId());
            refreshView();
        }
    }

    /**
     * Global redo while the panel is hidden: the round is re-added to the pool and the recorded
     * image reloaded before the viewport refresh.
     */
    private void restoreRoundStep(RoundStep<RoundCropInfo> step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().addCropRound(step.round.instanceCopy());
        }

        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            loadImage(roundImage.path, roundImage.width, roundImage.height, false);
        }

        // 需要等图片加载完成再刷新
        imageEditor.postAfterLoad(() -> {
            // The panel may be destroyed before loading finishes; the refresh is then skipped.
            if (isDestroyed()) {
                return;
            }

            int[] displayViewInfo = imageEditor.getViewportHelper().getViewport();
            activity.getTransformHelper().updateViewport(displayViewInfo[0], displayViewInfo[1], displayViewInfo[2], displayViewInfo[3], true);
            activity.refreshCanvas();
        });
    }

    /**
     * Global undo while hidden. Here s is the step left on top after the undo: its image is
     * reloaded, or, with none, the editor goes back to the unmodified image. This runs before the
     * null check, so clearing all crop rounds still restores the base image.
     */
    private void restoreRoundSteps(RoundStep<RoundCropInfo> step, RoundStep s) {
        RoundStep.RoundImage roundImage;

        if (s != null
                && (roundImage = s.roundImage) != null) {
            loadImage(roundImage.path, roundImage.width, roundImage.height, false);
        } else {
            imageEditor.setImageChanged(false);
            imageEditor.resetImage();
        }

        if (step == null) {
            RoundPool.getInstance().clearCropRound();
            return;
        }

        if (step.round != null) {
            // Only the undone round is removed; other crop rounds stay in the pool.
            RoundPool.getInstance().deleteCropRound(step.round.id);
        }

        // 需要等图片加载完成再刷新
        imageEditor.postAfterLoad(() -> {
            // Skips the viewport refresh when the panel was destroyed during the load.
            if (isDestroyed()) {
                return;
            }

            int[] displayViewInfo = imageEditor.getViewportHelper().getViewport();
            activity.getTransformHelper().updateViewport(displayViewInfo[0], displayViewInfo[1], displayViewInfo[2], displayViewInfo[3], true);
            activity.refreshCanvas();
        });
    }

    private void copyRoundInfo(EditRound<RoundCropInfo> round) {
        getCropInfo().updateValue(round.editInfo);
    }

    private void updateCropView() {
        updateCropView(false);
    }

    /**
     * setMatrix true replays the stored matrix and is used by the restore paths. In rotate mode,
     * rotation in the range -45 to 45 degrees maps to dial progress 0 to 1, so 0 degrees gives 0.5
     * and 45 gives 1.
     */
    private void updateCropView(boolean setMatrix) {
        if (cropControlView != null) {
            cropControlView.updateCrop(getCropInfo(), setMatrix);
            if (selectedMenu.id == 513) {
                cropControlView.rotateView.setProgress((getCropInfo().rotation + 45.0F) / 90f);
            }
        }
        // Re-evaluated after every redraw, so the restore button tracks each state change.
        checkUsedCrop();
    }

    /**
     * INVISIBLE hides the overlay while keeping its layout; onHide uses GONE instead.
     */
    private void setCropVisible(boolean visible) {
        if (cropControlView != null) cropControlView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads view state back into RoundCropInfo. The slider value goes only to the selected axis in
     * correction mode, and the dial only in rotate mode, using the inverse of updateCropView's
     * mapping (progress 0.75 gives 22.5 degrees). Matrix, points, free ratio, min scale and crop
     * rect are always captured, and the final updateCropView redraws and re-checks usage.
     */
    private void saveCropInfo() {
        RoundCropInfo cropInfo = getCropInfo();

        if (selectedCorrectMenu != null && cropControlView != null
                && selectedMenu.id == 515) {
            switch (selectedCorrectMenu.id) {
                case 518: // 水平
                    cropInfo.correctX = cropControlView.correctScrollView.getProgress();
                    break;
                case 519: // 垂直
                    cropInfo.correctY = cropControlView.correctScrollView.getProgress();
                    break;
                case 517: // 拉直
                    cropInfo.correctZ = cropControlView.correctScrollView.getProgress();
                    break;
            }
        }

        if (cropControlView != null && selectedMenu.id == 513) {
            cropInfo.rotation = cropControlView.rotateView.getProgress() * 90f - 45.0F;
        }

        if (selectedRatioMenu != null && selectedMenu.id == 514) {
            int menuSelectIndex = ratioMenuAdapter.getSelectedPosition();
            if (menuSelectIndex <= 1) {
                cropInfo.ratioIndex = menuSelectIndex;
            } else {
                cropInfo.ratioIndex = menuSelectIndex;
            }
        }

        // The stored matrix is a copy, so later helper transforms leave the saved state unchanged.
        cropInfo.matrix = new Matrix(new Matrix(cropTransformHelper.getMatrix()));

        cropInfo.pointFList = cropInfo.copyPointList(cropControlView.cropPoints);

        cropInfo.freeRatio = cropControlView.ratios[1];
        cropInfo.minScale = cropTransformHelper.getMinScale();

        cropInfo.cropRectLeft = cropTransformHelper.getCropRectLeft();
        cropInfo.cropRectTop = cropTransformHelper.getCropRectTop();
        cropInfo.cropRectRight = cropTransformHelper.getCropRectRight();
        cropInfo.cropRectBottom = cropTransformHelper.getCropRectBottom();

        updateCropView();
    }

    private void clearCropRoundState() {
        // Clears the renderer's state for the current round id; onShow and onHide both call it.
        imageEditor.getCropRenderer().clearRound(getRoundId());
    }

    @Override
    public void onVipChanged() {
        // Pro state is refreshed only while the panel is active.
        if (isPanelActive()) {
            updateProState();
        }
    }

    @Override
    protected void initView() {
        initMenus();
    }

    /**
     * The order matters. initCropViews must create the helper before the callSelectPosition calls,
     * because onBottomMenuSelected returns early while cropTransformHelper is null. The three
     * calls then select crop mode, the first ratio and the first correction axis.
     */
    @Override
    protected void onShow() {
        super.onShow();

        setRoundInfo(null);
        clearCropRoundState();
        initCropViews();
        setCropVisible(true);

        imageEditor.getCropRenderer().setEnabled(true);
        if (bottomLayoutManager != null) {
            activity.rlBottomMenu.setLayoutManager(bottomLayoutManager);
        }
        if (bottomMenuAdapter != null) {
            activity.rlBottomMenu.setAdapter(bottomMenuAdapter);
        }
        updateUndoRedoState();
        updateProState(true);
        bottomMenuAdapter.callSelectPosition(0);
        ratioMenuAdapter.callSelectPosition(0);
        correctMenuAdapter.callSelectPosition(0);

        // The sub-menu starts without an item animator; the ratio branch of onSubMenuSelected
        // installs a DefaultItemAnimator on the first selected ratio item.
        mRvCropSubMenu.setItemAnimator(null);
        cropControlView.setVisibility(View.VISIBLE);
        cropControlView.setCurrentMode(0);
        activity.setMainMenuVisible(false);

        EventReporter.report("crop_enter", "3.5.0");
    }

    @Override
    protected void onRelease() {
        if (imageEditor != null) {
            // -1 detaches the renderer from any round id when the panel is released.
            imageEditor.getCropRenderer().setRoundId(-1);
        }
    }

    @Override
    public boolean isMultiRound() {
        // The panel always works on a single round.
        return false;
    }

    @Override
    public void onImageTouch(MotionEvent event) {

    }

    // 返回键
    @Override
    protected void onBack() {
        // Reports the back event after refreshing the pro state.
        updateProState();
        EventReporter.report("crop_back", "3.5.0");
    }

    /**
     * Stats are recorded first, while the views still hold the final crop state; then the overlay
     * is hidden and the result bitmap applied.
     */
    @Override
    protected void onDoneFinish() {
        super.onDoneFinish();

        // 统计裁剪相关数据
        recordCropStats();

        setCropVisible(false);
        applyCropResult();
    }

    @Override
    protected void onDone() {
        super.onDone();
    }

    /**
     * Expects onShow to have created restoreView, cropControlView and cropTransformHelper.
     * Renderer release runs through runOnGL, on its GL thread. The step stack is cleared so
     * in-panel history does not carry into the next show, and CropBitmapManager.release pairs with
     * the init in initCropViews.
     */
    @Override
    protected void onHide() {
        super.onHide();

        clearCropRoundState();
        imageEditor.getCropRenderer().setEnabled(false);
        imageEditor.getCropRenderer().runOnGL(() -> imageEditor.getCropRenderer().release());

        restoreView.setVisibility(View.GONE);

        cropControlView.setVisibility(View.GONE);
        cropControlView.release();
        cropTransformHelper.release();
        mRvCropSubMenu.scrollToPosition(0);

        stepStacker.clear();

        activity.setMainMenuVisible(true);

        CropBitmapManager.release();
    }

    /**
     * While hidden, only a null step or one tagged with this panel's edit type is replayed on the
     * global history; while showing, the panel steps forward in its own stack and restores views
     * from the resulting info.
     */
    @Override
    public void onRedo(EditStep step) {
        if (!isPanelShowing()) {
            if (step == null || step.editType == getEditType()) {
                restoreRoundStep((RoundStep<RoundCropInfo>) step);
                updateProState();
            }

            return;
        }

        FuncStep<RoundCropInfo> funcStep = (FuncStep<RoundCropInfo>) getCropStepStacker().next();
        applyFuncStep(funcStep);
        updateUndoRedoState();
        restoreCropFromInfo();
        checkUsedCrop();
    }

    @Override
    public void onApplyStep(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addCropRound(step.round.instanceCopy());
        }
        updateProState();
    }

    /**
     * Mirror of onRedo. Hidden, it rolls back a global step of this type using the step now on
     * top; showing, it steps back in the panel's own stack.
     */
    @Override
    public void onUndo(EditStep step, EditStep onPrevApplyAfterStep) {
        if (!isPanelShowing()) {
            if (step == null || step.editType == getEditType()) {
                restoreRoundSteps((RoundStep<RoundCropInfo>) step, (RoundStep) onPrevApplyAfterStep);
                updateProState();
            }

            return;
        }

        FuncStep<RoundCropInfo> funcStep = (FuncStep<RoundCropInfo>) getCropStepStacker().prev();
        applyFuncStep(funcStep);
        updateUndoRedoState();
        updateProState();
        restoreCropFromInfo();
        checkUsedCrop();
    }

    /**
     * Runs only while the panel is active. Names are removed from analyticsTexts once reported, so
     * each of those events fires at most once per save even across several rounds. The ratio event
     * is reported once per round, and onSaveWithCrop fires once if any round used crop or
     * correction.
     */
    @Override
    public void onSave() {
        if (!isPanelActive()) return;

        List<String> analyticsTexts = new ArrayList<>();
        analyticsTexts.add("crop_horizontal_save");
        analyticsTexts.add("crop_rotate_save");
        analyticsTexts.add("crop_crop_save");
        analyticsTexts.add("savewith_crop");
        analyticsTexts.add("savewith_crop_crop");
        analyticsTexts.add("savewith_crop_correct");
        analyticsTexts.add("correct_straighten_save");
        analyticsTexts.add("correct_vertical_save");
        analyticsTexts.add("correct_horizontal_save");

        boolean hasSave = false;
        for (EditRound<RoundCropInfo> round : RoundPool.getInstance().getCropEditRoundList()) {
            if (round == null || round.editInfo == null) continue;
            if (round.editInfo.usedCrop || round.editInfo.usedCorrect) {
                hasSave = true;
            }
            if (round.editInfo.usedCrop || round.editInfo.usedCorrect) {
                if (analyticsTexts.contains("savewith_crop")) {
                    EventReporter.report("savewith_crop", "3.5.0");
                    analyticsTexts.remove("savewith_crop");
                    markFuncUsed(23);
                }
            }
            if (round.editInfo.flip) {
                if (analyticsTexts.contains("crop_horizontal_save")) {
                    EventReporter.report("crop_horizontal_save", "3.5.0");
                    analyticsTexts.remove("crop_horizontal_save");
                }
            }
            if (round.editInfo.angle != 0) {
                if (analyticsTexts.contains("crop_rotate_save")) {
                    EventReporter.report("crop_rotate_save", "3.5.0");
                    analyticsTexts.remove("crop_rotate_save");
                }
            }
            if (round.editInfo.correctX != 0
                    || round.editInfo.correctY != 0
                    || round.editInfo.correctZ != 0) {
                if (analyticsTexts.contains("crop_correct_save")) {
                    EventReporter.report("crop_correct_save", "3.5.0");
                    analyticsTexts.remove("crop_correct_save");
                }
            }
            // The size check keeps ratioIndex within the list before building the event name from
            // that item's innerName.
            if (ratioMenus != null && ratioMenus.size() > round.editInfo.ratioIndex) {
                EventReporter.report("crop_" + ratioMenus.get(round.editInfo.ratioIndex).innerName + ("_save"), "3.5.0");
            }
            if (round.editInfo.usedCrop) {
                if (analyticsTexts.contains("savewith_crop_crop")) {
                    EventReporter.report("savewith_crop_crop", "3.5.0");
                    analyticsTexts.remove("savewith_crop_crop");
                }
            }
            if (round.editInfo.usedCorrect) {
                if (analyticsTexts.contains("savewith_crop_correct")) {
                    EventReporter.report("savewith_crop_correct", "3.5.0");
                    analyticsTexts.remove("savewith_crop_correct");
                }
            }
            if (round.editInfo.correctZ != 0) {
                if (analyticsTexts.contains("correct_straighten_save")) {
                    EventReporter.report("correct_straighten_save", "3.5.0");
                    analyticsTexts.remove("correct_straighten_save");
                }
            }
            if (round.editInfo.correctY != 0) {
                if (analyticsTexts.contains("correct_vertical_save")) {
                    EventReporter.report("correct_vertical_save", "3.5.0");
                    analyticsTexts.remove("correct_vertical_save");
                }
            }
            if (round.editInfo.correctX != 0) {
                if (analyticsTexts.contains("correct_horizontal_save")) {
                    EventReporter.report("correct_horizontal_save", "3.5.0");
                    analyticsTexts.remove("correct_horizontal_save");
                }
            }

        }
        if (hasSave) {
            EditAnalytics.onSaveWithCrop();
        }

    }

    /**
     * Ignores re-selection of the current mode and any call before initCropViews created the
     * helper. Modes 0, 1 and 2 on the overlay follow the crop, rotate and correct menus; the first
     * two redraw via updateCropView, while correction only refreshes the slider.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> onBottomMenuSelected = (position, menu, selected) -> {
        if (cropTransformHelper == null || selectedMenu != null && selectedMenu.id == menu.id) {
            return true;
        }
        selectedMenu = menu;

        if (menu.id == 514) {
            mRvCropSubMenu.setAdapter(ratioMenuAdapter);
            cropControlView.setCurrentMode(0);
            stopFlash();
            updateUndoRedoState();
            updateCropView();
        } else if (menu.id == 513) {
            mRvCropSubMenu.setAdapter(rotateMenuAdapter);
            cropControlView.setCurrentMode(1);
            stopFlash();
            updateUndoRedoState();
            updateCropView();
        } else if (menu.id == 515) {
            mRvCropSubMenu.setAdapter(correctMenuAdapter);
            cropControlView.setCurrentMode(2);
            stopFlash();
            updateUndoRedoState();
            updateCorrectSliders();
        }

        return true;
    };

    /**
     * Dispatches on item id: 523 and 512 toggle vertical and horizontal flip and push a step, 522
     * adds 90 degrees, and 518 and 519 switch the correction axis. Any other id is treated as a
     * ratio item, and its position becomes ratioIndex.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> onSubMenuSelected = (position, menu, selected) -> {
        CropTransformHelper helper = cropTransformHelper;
        if (helper == null) return true;

        if (menu.id == 523) {
            helper.setAnimDuration(0L);
            flash(500L);
            getCropInfo().vFlip = !getCropInfo().vFlip;
            updateCropView();
            updateCorrectSliders();
            pushCropStep(getCropStepStacker());
        } else if (menu.id == 512) {
            helper.setAnimDuration(0L);
            flash(500L);
            getCropInfo().flip = !getCropInfo().flip;
            updateCropView();
            updateCorrectSliders();
            pushCropStep(getCropStepStacker());
        } else if (menu.id == 522) {
            helper.setAnimDuration(0L);
            flash(500L);
            getCropInfo().angle += 90;
            updateCropView();
            updateCorrectSliders();
        } else if (menu.id == 518) {
            selectedCorrectMenu = menu;
            updateCorrectSliders();
        } else if (menu.id == 519) {
            selectedCorrectMenu = menu;
            updateCorrectSliders();
        } else {
            selectedRatioMenu = menu;
            flash(300L);
            getCropInfo().ratioIndex = position;
            // Only when selected is true does the ratio branch show the tip, report the event and
            // set freeRatio from ratios[position].
            if (selected) {
                ToastUtils.showTip(menu.name, 0.15f);
                if (mRvCropSubMenu.getItemAnimator() == null) {
                    mRvCropSubMenu.setItemAnimator(new DefaultItemAnimator());
                }
                cropTransformHelper.setAnimDuration(0L);
                EventReporter.report("crop_" + menu.innerName, "3.5.0");

                getCropInfo().freeRatio = cropControlView.ratios[position];
                updateCropView();
                updateCorrectSliders();

                // Scrolls the chosen item toward the screen centre: on a 1080px screen at density
                // 3 the offset is 540 - 126 = 414px.
                subMenuLayoutManager.scrollToPositionWithOffset(position, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(42));
            }
        }

        return true;
    };

    final CropControlView.OnCropListener cropControlListener = new CropControlView.OnCropListener() {

        // Fires when a crop drag ends; the rect arrives as left, top, width and height and is
        // converted to right and bottom, so left 100 with width 300 gives right 400.
        @Override
        public void onCropEnd(float[] points, float freeRatio, float scale,
                              float cropRectLeft, float cropRectTop,
                              float cropRectWidth, float cropRectHeight
        ) {
            if (!isPanelShowing()) return;

            flash(300L);
            cropControlView.resetTouchState();
            cropTransformHelper.setCropRect(cropRectLeft, cropRectTop, cropRectWidth + cropRectLeft, cropRectHeight + cropRectTop);
            cropTransformHelper.updateCrop(points, freeRatio, scale);
        }

        @Override
        public void onCropSizeChanged(int width, int height) {
            // Forwards the overlay's new crop size to the helper.
            cropTransformHelper.setCropSize(width, height);
        }
    };

    final CropTransformHelper.Callback cropTransformListener = new CropTransformHelper.Callback() {
        @Override
        public void onTransformEnd() {
            // Each finished transform is saved and pushed as one undo step, but only while the
            // panel is showing.
            if (!isPanelShowing()) return;

            saveCropInfo();
            pushCropStep(getCropStepStacker());
        }

        @Override
        public void onInvalidate() {
            // Redraws the overlay when the helper changes, provided the panel is showing and the
            // view exists.
            if (isPanelShowing() && cropControlView != null) {
                cropControlView.invalidate();
            }
        }
    };

    final CropScrollView.OnScrollListener cropScrollListener = new CropScrollView.OnScrollListener() {
        // Ends a slider drag: grid lines return, correction is applied to the image, and a single
        // step is pushed for the whole drag.
        @Override
        public void onScrollEnd(float correctValue) {
            if (cropControlView != null && cropControlView.correctScaleView != null) {
                cropControlView.correctScaleView.invalidate();
                cropControlView.setForceNotDrawLine(false);
            }
            saveCropInfo();
            cropControlView.applyCorrect(getCropInfo());
            pushCropStep(getCropStepStacker());
            updateUndoRedoState();
        }

        @Override
        public void onScroll(float correctValue) {
            if (cropControlView != null && cropControlView.correctScaleView != null) {
                cropControlView.setForceNotDrawLine(true);
                cropControlView.correctScaleView.invalidate();
            }
            saveCropInfo();
            checkUsedCrop();
        }
    };

    final CircleScaleCallback circleScaleListener = new CircleScaleCallback() {
        @Override
        public void onScale(float progress) {
            float rotation = cropControlView.rotateView.getProgress() * 90f - 45.0F;
            cropTransformHelper.rotate(getCropInfo().rotation - rotation);
            getCropInfo().rotation = rotation;
        }

        @Override
        public boolean onScaleStart() {
            cropControlView.setForceNotDrawLine(true);
            return false;
        }

        @Override
        public void onScaleEnd() {
            cropControlView.setForceNotDrawLine(false);
            saveCropInfo();
            checkUsedCrop();
            pushCropStep(getCropStepStacker());
        }
    };
}
