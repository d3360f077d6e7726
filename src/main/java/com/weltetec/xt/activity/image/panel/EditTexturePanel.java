/*
 * Runs a manual texture brush panel: the user picks the paint or eraser menu, draws strokes on a
 * MaskControlView overlay, and sets brush size and texture intensity with two seek bars. Strokes
 * and slider values are written into a RoundTextureInfo held by the current round in the shared
 * RoundPool, and the texture renderer reads the overlay's bitmap. Each finished stroke or slider
 * drag pushes a FuncStep carrying the round's instanceCopy, and undo/redo in round mode replays
 * those steps back into the pool. Outside round mode, undo/redo instead adds or deletes whole
 * rounds and reloads the round's saved image. After each change, updateTextureState recomputes
 * whether a paid feature is in use and reports it to the activity.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Canvas;
import android.graphics.Color;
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
import app.billing.VipManager;
import app.billing.EventReporter;
import com.weltetec.xt.render.image.pipeline.AcneRenderer;
import app.util.ThreadUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundTextureInfo;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.adapter.MenuAdapter4;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.MaskControlView;
import com.weltetec.xt.config.PanelType;
import com.weltetec.xt.info.PanelInfo;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditTexturePanel extends BaseEditPanel<RoundTextureInfo> {
    @BindView(R.id.rv_texture_menus)
    SmartRecyclerView menusRv;
    @BindView(R.id.sb_texture_paint)
    AdjustSeekBar paintSb;
    @BindView(R.id.sb_texture_intensity)
    AdjustSeekBar intensitySb;

    private MenuAdapter4 menuAdapter;
    private List<MenuBean> menuBeans;
    private MenuBean selectedMenu;

    /**
     * Cached result of updateTextureState: true only when some texture round is adjusted and the
     * user is not pro.
     */
    private boolean textureAdjusted;
    /**
     * Incremented by every flashDrawRadius call, so only the newest delayed callback may switch
     * the radius preview off.
     */
    private int drawRadiusToken;
    /**
     * Created lazily in initMaskControlView and set back to null by removeMaskControlView, so code
     * that runs outside onEnter checks it for null.
     */
    private MaskControlView maskControlView;

    private final AdjustSeekBar.AdjustSeekBarListener radiusSeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Updates only the brush size and the stored ratio, with no refreshView; e.g. progress
            // 70 of max 100 gives a ratio of 0.7.
            applyTextureRadius((float) progress / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setTouchLocked(true);
            maskControlView.setDrawRadius(true);
            // Called with create=true so that a round exists before applyTextureRadius, which
            // never creates one, writes to it.
            getTextureRoundInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setTouchLocked(false);
            maskControlView.setDrawRadius(false);
            // push
            pushTextureFuncStep();
        }
    };
    private final AdjustSeekBar.AdjustSeekBarListener intensitySeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Rapid calls are dropped during the drag, so the value on screen can lag behind the
            // thumb until onStopTrackingTouch applies the final value.
            if (ClickThrottle.isRapidCall()) {
                return;
            }
            applyTextureIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setTouchLocked(true);
            getTextureRoundInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setTouchLocked(false);
            // Reapplies the final progress, because a throttled onProgressChanged may have skipped
            // the last value.
            applyTextureIntensity((float) seekBar.getProgress() / seekBar.getMax());
            // push
            pushTextureFuncStep();
            updateTextureState();
        }
    };
    private final BaseMaskControlView.DrawControlListener maskDrawListener = new BaseMaskControlView.DrawControlListener() {
        // True until the first record of a stroke: that record appends a new MaskDrawInfo, and
        // later records overwrite it.
        private boolean firstStep = true;
        private long lastRecordTime;
        @Override
        public void onStart() {
            firstStep = true;
            getTextureRoundInfo(true);
        }

        @Override
        public void onMagnify(boolean hasDrawn, float[] p) {
            drawMaskPoints(hasDrawn, p);
        }

        @Override
        public void onDrawing() {
            long curTime = System.currentTimeMillis();
            // Records at most once every 41 ms while drawing; onFinish records once more without
            // this limit, so the end of the stroke is always stored.
            if (curTime - lastRecordTime < 41) {
                return;
            }
            lastRecordTime = curTime;

            recordManualDraw(firstStep);
            firstStep = false;
        }

        @Override
        public void onHideMagnifier() {
            imageEditor.getMagnifierRenderer().hide();
        }

        @Override
        public void onFinish() {
            recordManualDraw(firstStep);
            firstStep = false;
            pushTextureFuncStep();
            updateTextureState();
        }
    };

    private final AcneRenderer.DrawCallback maskRenderCallback = new AcneRenderer.DrawCallback() {
        @Override
        public void onDraw(Canvas canvas, float[] p, RectF vRect) {
            float px = p[0];
            float py = p[1];
            // Clears what the magnifier drew last time, since the canvas is reused between calls.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            final int sc = canvas.save();
            // Scales so that vRect fills the whole canvas; e.g. a 200 px wide canvas and a 100 px
            // wide vRect give scaleX 2, and the translate then puts vRect's top-left at the
            // origin.
            final float scaleX = canvas.getWidth() / vRect.width();
            final float scaleY = canvas.getHeight() / vRect.height();
            canvas.scale(scaleX, scaleY);
            canvas.translate(-vRect.left, -vRect.top);
            maskControlView.drawMagnifier(canvas, px, py);
            // Restores the count saved above, so the scale and translate don't carry over to the
            // next draw.
            canvas.restoreToCount(sc);
        }
    };

    public EditTexturePanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    @Override
    protected void initViews() {
        initMenus();
        bindSeekBarListeners();
    }

    @Override
    public void onResumePanel() {
        if (!isPanelShown()) {
            return;
        }
        updateTextureState();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        syncTouchRoundId();
        initMaskControlView();
        // Pushes a baseline step; if no round exists yet, it carries a null round, so undoing back
        // to it makes applyFuncStep delete the round.
        pushTextureFuncStep();
        selectPaintMenu();
        resetSeekBarsToDefault();

        flashDrawRadius();

        // track
        EventReporter.report("texture_enter", "3.6.0");
    }

    @Override
    protected void onConfirmPressed() {
        stepManager.clear();
        updateTextureState();

        reportTextureDone();
    }

    @Override
    protected void onBackPressed() {
        stepManager.clear();
        updateTextureState();

        EventReporter.report("texture_back", "2.3.0");
    }

    @Override
    public void onRedoStep(EditStep editStep) {
        // Ignores steps of another edit type; a null step passes this check.
        if ((null != editStep && ((EditStep) editStep).editType != getEditType())) {
            return;
        }

        // In round mode the panel's own stepManager is used and editStep serves only for the type
        // check; otherwise the step is cast to a RoundStep.
        if (isRoundMode()) {
            FuncStep<RoundTextureInfo> funcStep = stepManager.next();
            applyFuncStep(funcStep);
            updateUndoRedoButtons();
            refreshMaskInfoList();

            updateTextureState();
            syncSeekBarsFromRound();

            refreshView();
        } else {
            RoundStep<RoundTextureInfo> roundStep = (RoundStep<RoundTextureInfo>) editStep;
            restoreRoundStep(roundStep);
            updateTextureState();
        }
    }

    @Override
    public void onStepChanged(EditStep undo, EditStep redo) {
        // Same filter as in onRedoStep, applied to the undo step.
        if ((null != undo && ((EditStep) undo).editType != getEditType())) {
            return;
        }

        if (isRoundMode()) {
            // Moves one step back and applies that snapshot; the order then mirrors onRedoStep.
            FuncStep<RoundTextureInfo> funcStep = stepManager.prev();
            applyFuncStep(funcStep);
            updateUndoRedoButtons();
            refreshMaskInfoList();

            updateTextureState();
            syncSeekBarsFromRound();

            refreshView();
        } else {
            RoundStep<RoundTextureInfo> undoRoundStep = (RoundStep<RoundTextureInfo>) undo;
            RoundStep<RoundTextureInfo> redoRoundStep = (RoundStep<RoundTextureInfo>) redo;
            undoRoundStep(undoRoundStep, redoRoundStep);
            updateTextureState();
        }
    }

    @Override
    public void onRoundStepAdded(RoundStep roundStep) {
        // The pool gets the instanceCopy of the step's round, not the step's own round object.
        if (roundStep.round != null) {
            RoundPool.getInstance().addTextureRound(roundStep.round.instanceCopy());
        }
        updateTextureState();
    }

    @Override
    public int getEditType() {
        return 33;
    }

    @Override
    public PanelInfo getPanelInfo() {
        return null;
    }

    @Override
    protected int getStubLayoutId() {
        return R.id.stub_texture_panel;
    }

    @Override
    protected EditRound<RoundTextureInfo> createRound(int roundId) {
        EditRound<RoundTextureInfo> round = new EditRound<>(roundId);
        // The info gets the same id as its round, and the round is registered in the pool at once,
        // so findTextureRound can find it.
        round.editInfo = new RoundTextureInfo(round.id);
        RoundPool.getInstance().addTextureRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteTextureRound(roundId);
    }

    @Override
    public boolean isTextureAdjusted() {
        return textureAdjusted;
    }

    @Override
    public void onSaveCheck() {
        // Does nothing unless the panel is shown.
        if (!isPanelShown()) {
            return;
        }
        List<EditRound<RoundTextureInfo>> textureEditRoundList = RoundPool.getInstance().getTextureEditRoundList();
        for (EditRound<RoundTextureInfo> round : textureEditRoundList) {
            // Calls saveEdit once at most, even when several rounds are adjusted.
            if (round.editInfo.adjusted()) {
                saveEdit(35);
                EventReporter.report("savewith_manual_texture", "3.6.0");
                break;
            }
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (imageEditor == null) {
            return;
        }
        // On ACTION_DOWN the renderer's edit round id is set to -1, and on ACTION_UP it is set
        // back to the current round id.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getTextureRenderer().setEditRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getTextureRenderer().setEditRoundId(getRoundId());
        }
    }

    @Override
    protected void onPanelHidden() {
        if (imageEditor != null) {
            imageEditor.getTextureRenderer().setDisplayRoundId(-1);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        syncTouchRoundId();
        releaseMaskControlView();
    }

    private void updateTextureState() {
        // Besides computing the flag, checkTextureAdjusted clears each menu's usedPro when no
        // round is adjusted.
        textureAdjusted = checkTextureAdjusted() && !VipManager.getInstance().isPro();
        activity.setProFeatureUsed(35, textureAdjusted);
        // The adapter may be null before initViews; it is refreshed only in round mode.
        if (menuAdapter != null && isRoundMode()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void flashMaskPath() {
        maskControlView.setShowPath(true);
        // Hides the path again after 300 ms unless the panel has been detached in the meantime.
        maskControlView.postDelayed(() -> {
            if (isDetached()) {
                return;
            }
            maskControlView.setShowPath(false);
        }, 300);
    }

    private void flashDrawRadius() {
        MaskControlView maskView = maskControlView;
        if (maskView == null) {
            return;
        }
        // A second call within 500 ms bumps the token, so the first timer returns early and the
        // preview stays on until the newest timer runs.
        final int token = ++drawRadiusToken;
        maskView.setDrawRadius(true);
        ThreadUtils.runOnUiThread(() -> {
            if (isDetached() || token != drawRadiusToken) {
                return;
            }
            maskControlView.setDrawRadius(false);
        }, 500L);
    }

    private void updatePaintIcon() {
        final int resId = isEraserSelected()
                ? R.drawable.photoedit_icon_bar_eraser : R.drawable.photoedit_icon_bar_pencil;
        paintSb.setStartIconResource(resId);
    }

    private void syncSeekBarsFromRound() {
        // create=true, so syncing the sliders can create a round when none exists.
        RoundTextureInfo textureInfo = getTextureRoundInfo(true);
        if (textureInfo == null) {
            return;
        }
        // Each slider is set to ratio × max; e.g. intensity 0.8 with max 100 gives progress 80.
        intensitySb.setProgress(
            (int) (textureInfo.textureIntensity * intensitySb.getMax()));
        paintSb.setProgress(
            (int) (textureInfo.textureRadius * paintSb.getMax()));
        // Sets only the overlay's brush size, without writing the ratio back into the round.
        applyRadiusFromRatio(textureInfo.textureRadius);
    }

    private void resetSeekBarsToDefault() {
        // Defaults are 0.7 for brush size and 0.8 for intensity; unlike applyTextureRadius,
        // applyRadiusFromRatio stores nothing in the round.
        paintSb.setProgress((int) (0.7f * paintSb.getMax()));
        intensitySb.setProgress((int) (0.8f * intensitySb.getMax()));
        applyRadiusFromRatio(0.7f);
    }

    private void initMenus() {
        // Ids 2700 (paint) and 2701 (eraser) are the values that onMenuSelected, selectPaintMenu
        // and isEraserSelected compare against.
        menuBeans = new ArrayList<>(2);
        menuBeans.add(new MenuBean(2700,
            getLabel(R.string.menu_texture_paint),
            R.drawable.xt_selector_texture_menu, true, "texture"));
        menuBeans.add(new MenuBean(2701,
            getLabel(R.string.menu_texture_eraser),
            R.drawable.selector_eraser_menu, true, "eraser"));

        menuAdapter = new MenuAdapter4();
        menuAdapter.setShowProIcon(true);
        menuAdapter.setAutoSelect(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setMenuClickListener(this::onMenuSelected);

        menusRv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setHasFixedSize(true);
        menusRv.setAdapter(menuAdapter);
    }

    private boolean onMenuSelected(int pos, MenuBean menuBean, boolean isVipItem) {
        selectedMenu = menuBean;
        // Pencil mode is on only for the paint id; any other menu turns it off.
        maskControlView.setPencil(menuBean.id == 2700);
        flashMaskPath();

        updatePaintIcon();
        // Returns true whatever was chosen.
        return true;
    }

    private void selectPaintMenu() {
        if (menuAdapter != null) {
            menuAdapter.selectMenu(2700);
        }
    }

    private void bindSeekBarListeners() {
        paintSb.setSeekBarListener(radiusSeekListener);
        intensitySb.setSeekBarListener(intensitySeekListener);
    }

    private boolean isEraserSelected() {
        // With no menu selected yet this returns false, so the pencil icon is shown.
        return selectedMenu != null
            && selectedMenu.id == 2701;
    }

    private void initMaskControlView() {
        // Builds the overlay only once; it is rebuilt only after removeMaskControlView has set the
        // field back to null.
        if (maskControlView == null) {
            // The four viewport values are passed as the image frame, and as two Sizes: first two
            // values, then last two.
            int[] frameRatio = imageEditor.getViewportHelper().getViewport();
            activity.getTransformHelper().setImageFrame(frameRatio[0], frameRatio[1], frameRatio[2], frameRatio[3]);

            maskControlView = new MaskControlView(activity);
            maskControlView.setTransformHelper(activity.getTransformHelper());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            getContainer().addView(maskControlView, params);

            maskControlView.setOnDrawControlListener(maskDrawListener);
            maskControlView.prepare();
            // Starts at the largest brush size; because it does not create a round, the ratio is
            // stored only if a round already exists.
            applyTextureRadius(1.0f);

            imageEditor.getTextureRenderer().setSizes(
                    new Size(frameRatio[0], frameRatio[1]),
                    new Size(frameRatio[2], frameRatio[3])
            );
        }
    }

    private void removeMaskControlView() {
        if (maskControlView != null) {
            getContainer().removeView(maskControlView);
            maskControlView.release();
            // Setting the field to null lets initMaskControlView build a fresh overlay on the next
            // enter.
            maskControlView = null;
        }
    }

    private void applyRadiusFromRatio(float ratio) {
        if (maskControlView != null) {
            // The brush radius comes from GeometryUtil.lerp, given the ratio and the 10dp and 30dp
            // bounds converted to pixels.
            float maskRadius = GeometryUtil.lerp(ratio,
                    ScreenUtils.dpToPx(10.0f), ScreenUtils.dpToPx(30.0f));
            maskControlView.setRadius(maskRadius);
        }
    }

    private void applyTextureRadius(float ratio) {
        if (maskControlView != null) {
            float maskRadius = GeometryUtil.lerp(ratio,
                    ScreenUtils.dpToPx(10.0f), ScreenUtils.dpToPx(30.0f));
            maskControlView.setRadius(maskRadius);
        }
        
        // Uses create=false: while no round exists, the ratio changes only the on-screen brush and
        // is not stored.
        RoundTextureInfo editInfo = getTextureRoundInfo(false);
        if (null == editInfo) {
            return;
        }
        editInfo.textureRadius = ratio;
    }

    private void applyTextureIntensity(float ratio) {
        // No round is created here, so without one the intensity change is dropped and nothing is
        // refreshed.
        RoundTextureInfo editInfo = getTextureRoundInfo(false);
        if (null == editInfo) {
            return;
        }

        editInfo.textureIntensity = ratio;
        refreshView();
    }

    private void pushTextureFuncStep() {
        EditRound<RoundTextureInfo> round = RoundPool.getInstance()
            .findTextureRound(getRoundId());
        // With no round in the pool under the current id, the step holds null, which applyFuncStep
        // treats as "delete the round".
        EditRound<RoundTextureInfo> roundCopy = (round == null) ? null : round.instanceCopy();
        FuncStep<RoundTextureInfo> funcStep = new FuncStep<>(
            getEditType(), roundCopy, 0);
        stepManager.push(funcStep);
        updateUndoRedoButtons();
    }

    private void updateUndoRedoButtons() {
        activity.updateUndoRedoState(stepManager.hasPrev(), stepManager.hasNext());
    }

    private void addTextureRoundCopy(EditRound<RoundTextureInfo> round) {
        EditRound<RoundTextureInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addTextureRound(copy);
        // currentRound is switched to the new copy only in round mode.
        if (isRoundMode()) {
            currentRound = copy;
        }
    }

    private void updateTextureRoundInfo(EditRound<RoundTextureInfo> round) {
        // Updates the info already in the pool in place instead of swapping the round object, so
        // references to the pooled round stay valid.
        EditRound<RoundTextureInfo> srcRound = RoundPool.getInstance()
            .findTextureRound(round.id);
        RoundTextureInfo editInfo = srcRound.editInfo;
        editInfo.updateTextureInfo(round.editInfo);
    }

    private void applyFuncStep(FuncStep<RoundTextureInfo> funcStep) {
        // A null step or a step without a round stands for the state before any round existed, so
        // the current round is removed.
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteTextureRound(getRoundId());
            refreshAfterDelete();
            return;
        }

        // If no round exists, a copy of the step's round is added; if the ids match, its info is
        // updated; with different ids nothing changes.
        EditRound<RoundTextureInfo> curRound = findRound(false);
        if (curRound == null) {
            addTextureRoundCopy(funcStep.round);
        } else if (curRound.id == funcStep.round.id) {
            updateTextureRoundInfo(funcStep.round);
        }
    }

    private RoundTextureInfo getTextureRoundInfo(boolean create) {
        EditRound<RoundTextureInfo> round = findRound(create);
        if (round == null) {
            return null;
        }
        // Fills in a missing info only when the caller allows creating.
        if (round.editInfo == null && create) {
            round.editInfo = new RoundTextureInfo(getRoundId());
        }
        return round.editInfo;
    }

    private void drawMaskPoints(boolean hasDrawn, float[] p) {
        // limit draw rate
        if (ClickThrottle.isWithinInterval(41L) && hasDrawn) {
            return;
        }
        // Hands the overlay's current bitmap to the texture renderer before the magnifier is drawn
        // on the render thread.
        refreshMaskBitmap();
        imageEditor.runOnRenderThread(() -> {
            Matrix viewTransformMatrix = activity.displayView.getTransformMatrix();
            imageEditor.getMagnifierRenderer().setDrawing(hasDrawn);
            imageEditor.getMagnifierRenderer().draw(p, viewTransformMatrix, maskRenderCallback);
        });
    }

    protected void refreshMaskBitmap() {
        if (null != maskControlView) {
            imageEditor.getTextureRenderer().setMaskBitmap(maskControlView.getCanvasBitmap());
        }
    }

    private void recordManualDraw(boolean firstStep) {
        EditRound<RoundTextureInfo> round = findRound(true);
        if (round == null) {
            return;
        }

        MaskDrawInfo maskBeanInfo;
        // The first record of a stroke appends a new entry; later records rewrite the last entry,
        // so one stroke is stored as one MaskDrawInfo.
        if (firstStep) {
            maskBeanInfo = new MaskDrawInfo();
            round.editInfo.addManualDrawInfo(maskBeanInfo);
        } else {
            maskBeanInfo = round.editInfo.getLastManualDrawInfo();
        }
        // Stores a Paint built from the overlay's paint and a new list of its points, so the
        // stored entry does not hold the overlay's own paint or list.
        maskBeanInfo.setPaint(new Paint(maskControlView.getPaint()));
        maskBeanInfo.setPointFList(new ArrayList<>(maskControlView.getCurrentPointFList()));
    }

    private void restoreRoundStep(RoundStep<RoundTextureInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            // Re-adds the step's round to the pool as a copy, then restores the step's image if it
            // has one.
            EditRound<RoundTextureInfo> copy = roundStep.round.instanceCopy();
            RoundPool.getInstance().addTextureRound(copy);
        }
        RoundStep.RoundImage roundImage = roundStep.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void undoRoundStep(RoundStep<RoundTextureInfo> undoRoundStep,
                               RoundStep<RoundTextureInfo> redoRoundStep) {
        // The image shown after undo comes from the redo step; without one, the original image is
        // restored.
        if (redoRoundStep == null || redoRoundStep.roundImage == null) {
            imageEditor.getImageHolder().resetToOrigin();
        } else {
            RoundStep.RoundImage roundImage = redoRoundStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }

        // A null undo step clears every texture round; otherwise only the undo step's round is
        // deleted.
        if (undoRoundStep == null) {
            RoundPool.getInstance().clearTextureRound();
            return;
        }
        if (undoRoundStep.round != null) {
            RoundPool.getInstance().deleteTextureRound(undoRoundStep.round.id);
        }
    }

    private void syncTouchRoundId() {
        imageEditor.getTextureRenderer().setEditRoundId(getRoundId());
    }

    private void refreshMaskInfoList() {
        EditRound<RoundTextureInfo> round = findRound(false);
        // findRound(false) runs first, but nothing changes when the overlay does not exist.
        if (maskControlView == null) {
            return;
        }
        List<MaskDrawInfo> maskInfoList;
        // A missing round or a missing draw list gives the overlay an empty list, which clears its
        // strokes.
        if (round == null || round.editInfo.manualDrawInfos == null) {
            maskInfoList = new ArrayList<>(0);
        } else {
            maskInfoList = round.editInfo.manualDrawInfos;
        }
        maskControlView.setMaskInfoBeanList(maskInfoList);
        refreshMaskBitmap();
    }

    private boolean checkTextureAdjusted() {
        List<EditRound<RoundTextureInfo>> textureEditRoundList = RoundPool.getInstance().getTextureEditRoundList();
        for (EditRound<RoundTextureInfo> round : textureEditRoundList) {
            if (round.editInfo.adjusted()) {
                return true;
            }
        }

        // Reached only when no round is adjusted; clears the pro marker on both menus.
        for (MenuBean bean : menuBeans) {
            bean.usedPro = false;
        }
        return false;
    }

    private void reportTextureDone() {
        EventReporter.report("texture_done", "3.6.0");
        // texture_done is always reported, and texture_donewithedit is added at most once when any
        // round is adjusted.
        List<EditRound<RoundTextureInfo>> textureEditRoundList = RoundPool.getInstance().getTextureEditRoundList();
        for (EditRound<RoundTextureInfo> round : textureEditRoundList) {
            if (round.editInfo.adjusted()) {
                EventReporter.report("texture_donewithedit", "3.6.0");
                break;
            }
        }
    }

    private void releaseMaskControlView() {
        removeMaskControlView();
        // Removes the overlay first, then releases the texture renderer.
        imageEditor.getTextureRenderer().release();
    }
}
