/*
 * Runs a manual brush panel for the detail edit. The user paints or erases a mask on a
 * MaskControlView overlay placed over the image. Each stroke is stored as MaskDrawInfo entries on
 * the current round's RoundDetailInfo, and its points are sent to the AcneRenderer on the GL
 * thread. One slider sets brush radius and one sets intensity, while the two-item menu switches
 * between pencil and eraser. Showing the panel, and finishing each stroke, pushes a FuncStep
 * snapshot of the round onto stepStack, which undo and redo replay in round mode. onShow must
 * create the overlay before the menu, slider or draw callbacks run, because they use it without a
 * null check.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import app.billing.EventReporter;
import com.weltetec.xt.d0.f.b0.AcneRenderer;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundDetailInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.r.MenuAdapter4;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.MaskControlView;
import com.weltetec.xt.w.DetectManager;
import com.weltetec.xt.y.PanelType;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditDetailPanel extends BaseEditPanel<RoundDetailInfo> {
    @BindView(R.id.rv_detail_menus)
    SmartRecyclerView menusRv;
    @BindView(R.id.sb_detail_paint)
    AdjustSeekBar paintSb;
    @BindView(R.id.sb_detail_intensity)
    AdjustSeekBar intensitySb;

    /**
     * Overlay built by initMaskControl and added to the container view; it is null before the
     * first show and after removeMaskView.
     */
    private MaskControlView maskControlView;
    private MenuAdapter4 menuAdapter;
    /**
     * Last menu entry the user clicked; it stays null until the first click, and isEraserSelected
     * treats null as pencil.
     */
    private MenuBean selectedMenu;
    /**
     * Raised by each flashDrawRadius call so that only the newest delayed hide takes effect.
     */
    private int drawRadiusToken;

    public EditDetailPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectMode.FACE);
    }

    /**
     * Defaults are 30% of max for the brush and 80% for intensity, which matches getIntensity's
     * 0.8 fallback; with a max of 100 this gives 30 and 80.
     */
    private void resetSeekBarProgress() {
        paintSb.setProgress((int) (paintSb.getMax() * 0.3f));
        intensitySb.setProgress((int) (intensitySb.getMax() * 0.8f));
    }

    private void updateUndoRedoButtons() {
        activity.setUndoRedoEnabled(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Never creates a round: when there is no round or info yet the value is dropped, which is why
     * the intensity slider's start-tracking creates one first.
     */
    private void applyDetailIntensity(float sliderPercentage) {
        RoundDetailInfo detailInfo = obtainDetailInfo(false);
        if (detailInfo == null) {
            return;
        }
        detailInfo.detailIntensity = sliderPercentage;
        refreshPanel();
    }

    /**
     * Selects the paint entry (id 2900 in initMenus) in the adapter; does nothing before initMenus
     * has built the adapter.
     */
    private void selectDetailMenu() {
        MenuAdapter4 adapter = menuAdapter;
        if (adapter == null) {
            return;
        }
        adapter.selectMenu(2900);
    }

    private void removeMaskView() {
        if (maskControlView != null) {
            // The overlay is detached before release and the field is nulled, so the next
            // initMaskControl builds a fresh one.
            getContainerView().removeView(maskControlView);
            maskControlView.release();
            maskControlView = null;
        }
    }

    private void reportDetailsDone() {
        // The first event is always sent; the loop adds the second event at most once, when any
        // pooled detail round has adjusted info.
        EventReporter.report("details_done", "3.6.0");
        List<EditRound<RoundDetailInfo>> rounds = RoundPool.getInstance().getDetailEditRoundList();
        for (EditRound<RoundDetailInfo> round : rounds) {
            if (round.editInfo.adjusted()) {
                EventReporter.report("details_donewithedit", "3.6.0");
                break;
            }
        }
    }

    private RoundDetailInfo obtainDetailInfo(boolean allowCreate) {
        EditRound<RoundDetailInfo> currentRound = getCurrentRound(allowCreate);
        if (currentRound == null) {
            return null;
        }
        // With allowCreate false nothing is created, so callers get null for a missing round or
        // info; with true, a missing info is filled with one keyed by the current round id.
        if (currentRound.editInfo == null && allowCreate) {
            currentRound.editInfo = new RoundDetailInfo(getCurrentRoundId());
        }
        return currentRound.editInfo;
    }

    private float getIntensity() {
        if (intensitySb == null) {
            return 0.8f;
        }
        // Returns progress as a 0..1 fraction, e.g. 40 of a max of 100 gives 0.4; before the view
        // is bound it falls back to 0.8.
        return (float) intensitySb.getProgress() / intensitySb.getMax();
    }

    private void commitMaskPoints(boolean isDrawing, float[] glPoints) {
        // isThrottled is always evaluated, but its result only drops mid-stroke calls; a call with
        // isDrawing false always goes through, so the final points are never lost.
        if (ClickThrottle.isThrottled(41L) && isDrawing) {
            return;
        }
        // Refreshes the mask bitmap on the calling thread first, so the GL task draws from the
        // overlay's current canvas; the image matrix is read only when the task runs.
        refreshMaskBitmap();
        imageEditor.queueGlTask(() -> {
            Matrix imageMatrix = activity.imageTransformation.getMatrix();
            imageEditor.getAcneRenderer().setDrawing(isDrawing);
            imageEditor.getAcneRenderer().draw(glPoints, imageMatrix, drawListener);
        });
    }

    private void saveMaskDrawInfo(boolean createInfo) {
        EditRound<RoundDetailInfo> currentRound = getCurrentRound(true);
        if (currentRound == null) {
            return;
        }
        MaskDrawInfo drawInfo;
        // True appends a new entry at the start of a stroke; false overwrites the last entry with
        // the stroke so far.
        if (createInfo) {
            drawInfo = new MaskDrawInfo();
            currentRound.editInfo.addManualDrawInfo(drawInfo);
        } else {
            drawInfo = currentRound.editInfo.getLastManualDrawInfo();
        }
        // Paint and point list are copied, so later changes to the overlay's paint or points do
        // not alter the saved entry.
        drawInfo.setPaint(new Paint(maskControlView.getPaint()));
        drawInfo.setPointFList(new ArrayList<>(maskControlView.getCurrentPointFList()));
    }

    private void initMaskControl() {
        // Idempotent: an existing overlay is kept as is.
        if (maskControlView != null) {
            return;
        }
        int[] imageRect = imageEditor.getDisplayHelper().getImageRect();
        // The rect's first two values are used as display size and the last two as image size,
        // both for the transform helper and for setSizes below.
        activity.getTransformHelper().setImageRect(imageRect[0], imageRect[1], imageRect[2], imageRect[3]);
        maskControlView = new MaskControlView(activity);
        maskControlView.setTransformHelper(activity.getTransformHelper());
        // -1 for both dimensions is MATCH_PARENT, so the overlay covers the whole container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        getContainerView().addView(maskControlView, params);
        maskControlView.setOnDrawControlListener(maskControlListener);
        maskControlView.initialize();
        // Starts at full progress 1.0, which setMaskRadius maps to the 30dp maximum.
        setMaskRadius(1.0f);
        Size displaySize = new Size(imageRect[0], imageRect[1]);
        Size imageSize = new Size(imageRect[2], imageRect[3]);
        imageEditor.getDrawHelper().setSizes(displaySize, imageSize);
    }

    @Override
    protected void initViews() {
        initMenus();
        bindSeekBars();
    }

    private void initMenus() {
        // Two entries: 2900 is paint and 2901 is eraser, and single-select keeps only one of them
        // active.
        List<MenuBean> menuList = new ArrayList<>(2);
        menuList.add(new MenuBean(2900, getString(R.string.menu_detail_paint), R.drawable.selector_detail_menu, "details"));
        menuList.add(new MenuBean(2901, getString(R.string.menu_detail_eraser), R.drawable.selector_eraser_menu, "eraser"));
        menuAdapter = new MenuAdapter4();
        menuAdapter.setSelectable(true);
        menuAdapter.setSingleSelect(true);
        menuAdapter.setData(menuList);
        menuAdapter.setOnItemClickListener(this::onMenuSelected);
        menusRv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setHasFixedSize(true);
        menusRv.setAdapter(menuAdapter);
    }

    private void bindSeekBars() {
        paintSb.setSeekBarListener(paintSeekListener);
        intensitySb.setSeekBarListener(intensitySeekListener);
    }

    private boolean isEraserSelected() {
        return selectedMenu != null && selectedMenu.id == 2901;
    }

    private boolean onMenuSelected(int position, MenuBean menuBean, boolean changed) {
        selectedMenu = menuBean;
        // Pencil mode is on only for id 2900; any other entry turns it off.
        maskControlView.setPencil(menuBean.id == 2900);
        // Briefly shows the saved paths, then swaps the slider's start icon to match the new mode.
        flashPathDisplay();
        updateEraserIcon();
        if (menuBean.id == 2901) {
            EventReporter.report("details_" + menuBean.innerName, "3.7.0");
        }
        return true;
    }

    /**
     * Maps progress to a 0..1 fraction and then, through setMaskRadius, to a pixel radius; the
     * radius preview is shown only while the thumb is held.
     */
    private AdjustSeekBar.AdjustSeekBarListener paintSeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setScrollEnabled(true);
            maskControlView.setDrawRadius(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            float radius = (float) progress / adjustSeekBar.getMax();
            setMaskRadius(radius);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setScrollEnabled(false);
            maskControlView.setDrawRadius(false);
        }
    };

    /**
     * Start-tracking creates the round info so the updates have a target. Mid-drag updates may be
     * skipped by isFastClick, but stop-tracking always applies the final value.
     */
    private AdjustSeekBar.AdjustSeekBarListener intensitySeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setScrollEnabled(true);
            obtainDetailInfo(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            if (ClickThrottle.isFastClick()) {
                return;
            }
            float percentage = (float) progress / adjustSeekBar.getMax();
            applyDetailIntensity(percentage);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setScrollEnabled(false);
            float percentage = (float) adjustSeekBar.getProgress() / adjustSeekBar.getMax();
            applyDetailIntensity(percentage);
        }
    };

    private void pushDetailFuncStep() {
        // Snapshots a copy of the pooled detail round for the current id, or null when none
        // exists, as a FuncStep of edit type 35; restoreDetailStep treats a null round as "delete
        // the round".
        EditRound<RoundDetailInfo> existRound = RoundPool.getInstance().findDetailRound(getCurrentRoundId());
        EditRound<RoundDetailInfo> detailRound = existRound != null ? existRound.instanceCopy() : null;
        FuncStep<RoundDetailInfo> funcStep = new FuncStep<>(35, detailRound, 0);
        stepStack.push(funcStep);
        updateUndoRedoButtons();
    }

    private void addDetailRoundCopy(EditRound<RoundDetailInfo> round) {
        // Pools a copy so the step's snapshot is not changed by later edits; in round mode the
        // copy also becomes the current round.
        EditRound<RoundDetailInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addDetailRound(copy);
        if (isRoundMode()) {
            currentRound = copy;
        }
    }

    private void restoreDetailStep(FuncStep<RoundDetailInfo> funcStep) {
        // A null step or an empty snapshot deletes the current round. When no current round exists
        // a copy of the snapshot is added. When the ids match, the parameters are copied in; a
        // different id is ignored.
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteDetailRound(getCurrentRoundId());
            refreshViews();
            return;
        }
        EditRound<RoundDetailInfo> round = getCurrentRound(false);
        if (round == null) {
            addDetailRoundCopy(funcStep.round);
        } else if (round.id == funcStep.round.id) {
            updateDetailRound(funcStep.round);
        }
    }

    private void redoRoundStep(RoundStep<RoundDetailInfo> stepBean) {
        if (stepBean == null) {
            return;
        }
        // Re-adds a copy of the stored round and restores the stored image, each only when
        // present.
        if (stepBean.round != null) {
            EditRound<RoundDetailInfo> round = stepBean.round.instanceCopy();
            RoundPool.getInstance().addDetailRound(round);
        }
        if (stepBean.roundImage != null) {
            restoreRoundImage(stepBean.roundImage.path, stepBean.roundImage.width, stepBean.roundImage.height);
        }
    }

    @Override
    public void onStepRedo(EditStep step) {
        // Acts only on steps of type 35, or on a null step. In round mode it advances stepStack;
        // otherwise it treats the given step as a RoundStep.
        if (step != null && step.editType != 35) {
            return;
        }
        if (!isRoundMode()) {
            redoRoundStep((RoundStep<RoundDetailInfo>) step);
            return;
        }
        EditStep editStep = stepStack.next();
        restoreDetailStep((FuncStep<RoundDetailInfo>) editStep);
        updateUndoRedoButtons();
        refreshMaskInfo();
        refreshPanel();
    }

    private void refreshMaskInfo() {
        // Feeds the current round's strokes to the overlay so it redraws after undo or redo, using
        // an empty list when there are none; does nothing without an overlay.
        EditRound<RoundDetailInfo> round = getCurrentRound(false);
        if (maskControlView == null) {
            return;
        }
        List<MaskDrawInfo> infoList;
        if (round == null || round.editInfo.manualDrawInfos == null) {
            infoList = new ArrayList<>(0);
        } else {
            infoList = round.editInfo.manualDrawInfos;
        }
        maskControlView.setMaskInfoBeanList(infoList);
        refreshMaskBitmap();
    }

    /**
     * Each stroke runs onStart, then any number of onDrawMove calls, then onFinish. The newPath
     * flag makes the first save create an entry and later saves update it. With moves at 0, 20 and
     * 50 ms, the first creates, the second is skipped (20 < 41) and the third updates. onFinish
     * saves once more and pushes an undo step.
     */
    private BaseMaskControlView.DrawControlListener maskControlListener = new BaseMaskControlView.DrawControlListener() {
        private long lastTime;
        private boolean newPath = true;

        @Override
        public void onDrawPoints(boolean isDrawing, float[] points) {
            commitMaskPoints(isDrawing, points);
        }

        @Override
        public void onStart() {
            newPath = true;
            obtainDetailInfo(true);
        }

        @Override
        public void onDrawMove() {
            // record the drawn path at most once every 41 ms
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime < 41) {
                return;
            }
            lastTime = currentTime;
            saveMaskDrawInfo(newPath);
            newPath = false;
        }

        @Override
        public void onFinish() {
            saveMaskDrawInfo(newPath);
            newPath = false;
            pushDetailFuncStep();
        }

        @Override
        public void onClear() {
            imageEditor.getAcneRenderer().clear();
        }
    };

    @Override
    public void addRoundToPool(RoundStep<RoundDetailInfo> stepBean) {
        if (stepBean.round != null) {
            // Pools a copy, so the step keeps its own round object.
            EditRound<RoundDetailInfo> round = stepBean.round.instanceCopy();
            RoundPool.getInstance().addDetailRound(round);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Order matters: the draw helper gets the current round, the overlay is created before
        // anything touches it, and the pushed FuncStep becomes the baseline that undo returns to.
        setPanelType(PanelType.DETAILS);
        activateCurrentRound();
        initMaskControl();
        pushDetailFuncStep();
        selectDetailMenu();
        resetSeekBarProgress();
        flashDrawRadius();
        EventReporter.report("details_enter", "3.6.0");
    }

    @Override
    public void onStepUndo(EditStep currentStep, EditStep prevStep) {
        // Mirror of onStepRedo: it accepts only type 35 or null, steps stepStack back in round
        // mode, and restores the snapshot there.
        if (currentStep != null && currentStep.editType != 35) {
            return;
        }
        if (!isRoundMode()) {
            undoRoundStep((RoundStep<RoundDetailInfo>) currentStep, (RoundStep<RoundDetailInfo>) prevStep);
            return;
        }
        EditStep editStep = stepStack.prev();
        restoreDetailStep((FuncStep<RoundDetailInfo>) editStep);
        updateUndoRedoButtons();
        refreshMaskInfo();
        refreshPanel();
    }

    @Override
    protected void onHide() {
        if (imageEditor != null) {
            imageEditor.getDrawHelper().setActiveRoundId(-1);
        }
    }

    @Override
    public int getEditType() {
        return 35;
    }

    @Override
    protected void onCancel() {
        // Cancel and apply both drop the step history; they differ only in the events they report.
        stepStack.clear();
        EventReporter.report("details_back", "2.3.0");
    }

    @Override
    protected void onApply() {
        stepStack.clear();
        reportDetailsDone();
    }

    @Override
    public void onSave() {
        // Saves at most once: the first adjusted detail round triggers the report and saveEdit,
        // then the loop stops.
        if (!isEditable()) {
            return;
        }
        List<EditRound<RoundDetailInfo>> rounds = RoundPool.getInstance().getDetailEditRoundList();
        for (EditRound<RoundDetailInfo> round : rounds) {
            if (round.editInfo.adjusted()) {
                EventReporter.report("savewith_manual_detail", "3.6.0");
                saveEdit(37);
                break;
            }
        }
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.DETAILS;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_detail_panel;
    }

    @Override
    protected EditRound<RoundDetailInfo> createRound(int roundId) {
        // The new round gets fresh info keyed by the same id and is registered in the pool before
        // being returned.
        EditRound<RoundDetailInfo> newRound = new EditRound<>(roundId);
        newRound.editInfo = new RoundDetailInfo(newRound.id);
        RoundPool.getInstance().addDetailRound(newRound);
        return newRound;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteDetailRound(roundId);
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (imageEditor == null) {
            return;
        }
        // A touch down sets the draw helper's round id to -1 and a touch up restores the current
        // id; other actions such as MOVE leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getDrawHelper().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getDrawHelper().setRoundId(getCurrentRoundId());
        }
    }

    @Override
    protected void onRelease() {
        // Re-points the draw helper at the current round, then removes the overlay and resets the
        // draw helper.
        super.onRelease();
        activateCurrentRound();
        releaseMaskControl();
    }

    protected void refreshMaskBitmap() {
        if (maskControlView != null) {
            // Hands the overlay's canvas bitmap to the draw helper; this is called before each GL
            // draw and after each refresh of the mask info.
            imageEditor.getDrawHelper().setMaskBitmap(maskControlView.getCanvasBitmap());
        }
    }

    /**
     * 更新详细参数到轮次
     */
    private void updateDetailRound(EditRound<RoundDetailInfo> sourceRound) {
        // Stamps the live slider intensity onto the step's snapshot, which also changes the stored
        // snapshot, before copying its parameters into the pooled round with the same id.
        EditRound<RoundDetailInfo> targetRound = RoundPool.getInstance().findDetailRound(sourceRound.id);
        sourceRound.editInfo.detailIntensity = getIntensity();
        targetRound.editInfo.updateDetailInfo(sourceRound.editInfo);
    }

    private void releaseMaskControl() {
        removeMaskView();
        imageEditor.getDrawHelper().reset();
    }

    private void activateCurrentRound() {
        imageEditor.getDrawHelper().setRoundId(getCurrentRoundId());
    }

    private void setMaskRadius(float progress) {
        if (maskControlView != null) {
            float min = ScreenUtils.dpToPx(10.0f);
            float max = ScreenUtils.dpToPx(30.0f);
            // Linear from 10dp to 30dp: a progress of 0.3 gives 10 + 20 × 0.3 = 16dp, and the
            // clamp keeps out-of-range input inside those bounds.
            float radius = GeometryUtil.clamp(min + (max - min) * progress, min, max);
            maskControlView.setRadius(radius);
        }
    }

    /**
     * Shows the saved paths for 300 ms; the hide is skipped once the panel is released.
     */
    private void flashPathDisplay() {
        maskControlView.setShowPath(true);
        maskControlView.postDelayed(() -> {
            if (isReleased()) {
                return;
            }
            maskControlView.setShowPath(false);
        }, 300);
    }

    private void flashDrawRadius() {
        if (maskControlView == null) {
            return;
        }
        // With calls at 0 and 300 ms, the first task (due at 500 ms) sees token 2, not 1, and
        // returns; the second hides the preview at 800 ms.
        int token = ++drawRadiusToken;
        maskControlView.setDrawRadius(true);
        ThreadUtils.runDelayed(() -> {
            if (isReleased()) {
                return;
            }
            if (token != drawRadiusToken) {
                return;
            }
            maskControlView.setDrawRadius(false);
        }, 500L);
    }

    private void undoRoundStep(RoundStep<RoundDetailInfo> currentStep, RoundStep<RoundDetailInfo> prevStep) {
        // Outside round mode, restores the previous step's image or else resets the editor. A null
        // current step then clears all detail rounds; otherwise only that step's round is deleted.
        if (prevStep != null && prevStep.roundImage != null) {
            restoreRoundImage(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            imageEditor.reset();
        }
        if (currentStep == null) {
            RoundPool.getInstance().clearDetailRound();
        } else if (currentStep.round != null) {
            RoundPool.getInstance().deleteDetailRound(currentStep.round.id);
        }
    }

    /**
     * Clears the canvas, then scales it by canvas size over rect size and shifts it by the rect's
     * top-left, so the overlay draws in image coordinates. For example, a 500px canvas with a
     * 1000px rect gives a scale of 0.5. The first point's x and y are passed on, and the saved
     * state is restored so the transform does not leak.
     */
    private final AcneRenderer.DrawCallback drawListener = new AcneRenderer.DrawCallback() {
        @Override
        public void onDraw(Canvas canvas, float[] points, RectF imageRect) {
            float x = points[0];
            float y = points[1];
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int save = canvas.save();
            canvas.scale(canvas.getWidth() / imageRect.width(), canvas.getHeight() / imageRect.height());
            canvas.translate(-imageRect.left, -imageRect.top);
            maskControlView.drawMaskPoints(canvas, x, y);
            canvas.restoreToCount(save);
        }

        @Override
        public void onRectChanged(RectF imageRect) {
            AcneRenderer.DrawCallback.super.onRectChanged(imageRect);
        }
    };

    private void updateEraserIcon() {
        // The slider's start icon shows the eraser only when the eraser entry is selected.
        int imgRes = isEraserSelected() ? R.drawable.photoedit_icon_bar_eraser : R.drawable.photoedit_icon_bar_pencil;
        paintSb.setStartIconResource(imgRes);
    }
}
