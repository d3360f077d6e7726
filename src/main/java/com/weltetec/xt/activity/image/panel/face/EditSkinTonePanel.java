/*
 * Runs the skin-tone editing panel, where the user picks a skin-tone preset from a horizontal list
 * and fine-tunes it with a tone and a level seek bar. The selected preset lives in currentBean;
 * every selection or drag copies it into the current round's RoundSkinToneInfo in RoundPool
 * through saveInfo, and pushStep records a copied snapshot of that round as an undoable step. On
 * show, the panel loads the presets, points the renderer at the round, and runs skin detection,
 * which ends in onDetectDone and an initial step. Undo and redo either walk the panel's own step
 * stack or apply RoundStep records, depending on isRoundBased.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.graphics.Rect;
import android.view.MotionEvent;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import core.vision.model.resource.FeatureType;
import core.vision.model.resource.ProFeatureManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import app.ui.adapter.SkinToneAdapter;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.feature.PanelType;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.VipManager;
import com.weltetec.xt.manager.filter.FilterDataManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSkinToneInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.image.tool.ColorPickTool;
import com.weltetec.xt.util.RecyclerScrollHelper;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import app.view.BubbleTextFormatter;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditSkinTonePanel
    extends BaseEditPanel<RoundSkinToneInfo> {

    @BindView(R.id.toneSeekBar)
    AdjustBubbleSeekBar toneSeekBar;
    @BindView(R.id.levelSeekBar)
    AdjustBubbleSeekBar levelSeekBar;
    @BindView(R.id.rvSkin)
    SmartRecyclerView rvSkin;

    /**
     * Shared by both seek bars. The bar is told apart by identity, so the same callbacks write
     * either tone or level into currentBean.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Progress set from code by updateSeekBars or resetSeekBars arrives with fromUser
            // false and is ignored here. Without this check, restoring a preset would write the
            // bar value back into the bean and the round.
            if (!fromUser) {
                return;
            }
            if (currentBean == null) {
                return;
            }

            // tone spans [-1, 1], level spans [0, 1]
            if (seekBar == toneSeekBar) {
                // This reduces to progress / max. For example, progress 50 with max 100 gives
                // (0.25 + 0.5) * 2 - 1 = 0.5, and a negative progress of -100 gives -1.
                currentBean.tone = (progress * 0.5f / seekBar.getMax() + 0.5f) * 2.0f + -1.0f;
            } else if (seekBar == levelSeekBar) {
                // Level is the plain fraction progress / max; for example, 30 of 100 gives 0.3.
                currentBean.level = (float) progress / seekBar.getMax() * 1.0f + 0.0f;
            }
            // The preview is refreshed on every move, but no step is pushed here, so a whole drag
            // becomes one undo step in onStopTrackingTouch.
            saveInfo();
        }

        @Override
        public String formatText(AdjustBubbleSeekBar seekBar, float value) {
            return BubbleTextFormatter.formatText(this, seekBar, value);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTracking(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTracking(false);
            // Saving again before pushing makes the snapshot hold the final bar position, even if
            // the last change callback was skipped.
            saveInfo();
            pushStep();
        }
    };
    private SkinToneAdapter skinToneAdapter;
    /**
     * The preset currently being edited. It is set by loadFilters, by an adapter click and by
     * restoreSelection, and cleared by onReset. The seek bar listener mutates this object in
     * place.
     */
    private SkinToneBean currentBean;

    /**
     * Each new round is registered in RoundPool right away with an empty RoundSkinToneInfo, so
     * saveInfo and pushStep can find it by id.
     */
    @Override
    protected EditRound<RoundSkinToneInfo> createRound(int id) {
        EditRound<RoundSkinToneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSkinToneInfo(round.id);

        RoundPool.getInstance().addSkinToneRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteSkinToneRound(id);
    }

    /**
     * Pro users never need Pro. Otherwise this returns true as soon as any skin-tone round in the
     * pool holds a preset whose pro flag is 1.
     */
    @Override
    public boolean needsPro() {
        if (VipManager.getInstance().isPro()) {
            return false;
        }
        List<SkinToneBean> list = collectRoundBeans();
        for (int i = 0; i < list.size(); i++) {
            SkinToneBean filter = list.get(i);
            if (filter.pro == 1) {
                return true;
            }
        }
        return false;
    }

    public EditSkinTonePanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.SEGMENT);
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.SKIN_TONE;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_skin_tone_panel;
    }

    @Override
    protected void onInit() {
        super.onInit();
        initViews();
        bindSeekBars();
    }

    @Override
    protected void onPanelShown() {
        super.onPanelShown();
        loadFilters();
        syncTool();
        // If the segmentation model is not available, detection waits until the download finishes.
        // Cancelling the download cancels the whole panel operation. The isReleased check stops a
        // late download callback from touching a closed panel.
        if (!ProFeatureManager.getInstance().isAvailable(FeatureType.SEGMENT)) {
            activity.showFeatureDownload(FeatureType.SEGMENT, () -> {
                if (isReleased()) {
                    return;
                }
                detectSkin(null, null);
            }, () -> activity.clickOpCancel());
            EditAnalytics.skinToneModelMissing();
        } else {
            detectSkin(null, null);
        }
        EditAnalytics.skinToneEnter();
    }

    /**
     * Nothing happens unless the cutout editor exists and is ready, and in that case no tip and no
     * callback appear. A null callBack finishes with onDetectDone(false); otherwise only callBack
     * runs.
     */
    protected void detectSkin(Rect rect, Runnable callBack) {
        if (cutoutEditor != null && cutoutEditor.isReady()) {
            showTip(getString(R.string.skin_detect_ing_tip), "skindetect_pop_cancel");
            cutoutEditor.getColorPickTool().requestBitmap(new ColorPickTool.BitmapCallback() {
                @Override
                protected void onResult(int width, int height, int channels) {
                    // The detection result is recorded for this round only when the segmentation
                    // feature is available at the moment the bitmap arrives.
                    if (ProFeatureManager.getInstance().isAvailable(FeatureType.SEGMENT)) {
                        activity.getDetectRecorder().saveDetectResult(getPanelRoundId(), width, DetectManager.DetectType.SEGMENT, rect);
                    }
                    // The bitmap callback may arrive off the UI thread, so view work is posted to
                    // it. Release is checked again because the panel may have closed while the
                    // bitmap was prepared.
                    ThreadUtils.runUi(() -> {
                        if (isReleased()) {
                            return;
                        }
                        hideDetecting();
                        if (callBack == null) {
                            onDetectDone(false);
                        } else {
                            callBack.run();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        stepManager.clear();
    }

    @Override
    public int getEditType() {
        // Edit type 47 tags every FuncStep this panel pushes. onRedo and onUndo use it to skip
        // steps that belong to other panels.
        return 47;
    }

    @Override
    public void onRedo(EditStep step) {
        // A null step passes this check and still takes the branch below. In the round-based
        // branch the step argument is not used at all.
        if (step != null && step.editType != 47) return;
        // In round-based mode the panel keeps its own step stack and restores from the snapshot it
        // moves to. In the other mode the activity-level RoundStep is applied directly to the pool
        // and the image.
        if (isRoundBased()) {
            FuncStep<RoundSkinToneInfo> currStep = stepManager.next();
            restoreStep(currStep);
            updateStepState();
            restoreSelection();
        } else {
            applyRoundStep((RoundStep<RoundSkinToneInfo>) step);
            updateMenu();
        }
    }

    @Override
    public void onUndo(EditStep step, EditStep nextStep) {
        if (isRoundBased()) {
            FuncStep<RoundSkinToneInfo> prevStep = stepManager.prev();
            restoreStep(prevStep);
            updateStepState();
            restoreSelection();
        } else {
            // Only the non-round branch checks the edit type on undo. The round-based branch
            // always steps back through its own stack.
            if (step != null && step.editType == 47) {
                undoRoundStep((RoundStep<RoundSkinToneInfo>) step, (RoundStep<RoundSkinToneInfo>) nextStep);
                updateMenu();
            }
        }
    }

    /**
     * Each stN analytics event fires at most once per close, even when several rounds use the same
     * preset, because the loop only sets flags.
     */
    @Override
    public void onPanelClosed() {
        super.onPanelClosed();
        List<SkinToneBean> list = getSkinToneBeans();
        if (list.size() > 0) {
            EditAnalytics.skinToneDone();
            boolean a1 = false;
            boolean a2 = false;
            boolean a3 = false;
            boolean a4 = false;
            boolean a5 = false;

            for (SkinToneBean bean : list) {
                if (bean == null) {
                    continue;
                }
                if ("st005".equals(bean.name)) {
                    a5 = true;
                } else if ("st001".equals(bean.name)) {
                    a1 = true;
                } else if ("st002".equals(bean.name)) {
                    a2 = true;
                } else if ("st003".equals(bean.name)) {
                    a3 = true;
                } else if ("st004".equals(bean.name)) {
                    a4 = true;
                }
            }

            if (a5) {
                EditAnalytics.skinToneDoneSt005();
            }
            if (a1) {
                EditAnalytics.skinToneDoneSt001();
            }
            if (a2) {
                EditAnalytics.skinToneDoneSt002();
            }
            if (a3) {
                EditAnalytics.skinToneDoneSt003();
            }
            if (a4) {
                EditAnalytics.skinToneDoneSt004();
            }
        }
    }

    /**
     * Gathers the preset of every skin-tone round in the pool, skipping rounds with no info or no
     * preset. The list is empty when no round has a preset.
     */
    public List<SkinToneBean> getSkinToneBeans() {
        List<SkinToneBean> list = new ArrayList<>();
        List<EditRound<RoundSkinToneInfo>> rounds = RoundPool.getInstance().getSkinToneRoundList();
        for (EditRound<RoundSkinToneInfo> round : rounds) {
            RoundSkinToneInfo editInfo = round.editInfo;
            if (editInfo != null && editInfo.skinToneBean != null) {
                list.add(editInfo.skinToneBean);
            }
        }
        return list;
    }

    @Override
    protected void resetTool() {
        if (cutoutEditor != null) {
            cutoutEditor.getSkinToneFilter().setMode(-1);
        }
    }

    @Override
    protected void onDetectDone(boolean fromUndo) {
        super.onDetectDone(fromUndo);
        // Detection results are looked up by this panel's round id. A missing or empty portrait
        // means no skin was found, and then no step is pushed.
        Portrait portrait = DetectManager.portraitMap.get(getPanelRoundId());
        if (portrait == null || portrait.isEmpty()) {
            ToastUtils.show(getString(R.string.no_detect_skin));
        } else {
            // After a 500 ms delay the current preset is applied to the round and recorded as the
            // first step. The release check covers a panel closed during the delay.
            rvSkin.postDelayed(() -> {
                if (isReleased()) {
                    return;
                }
                saveInfo();
                pushStep();
            }, 500);
        }
    }

    @Override
    protected void onHide() {
        stepManager.clear();
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // While a finger is down the filter shows the original image for comparison; lifting the
        // finger turns the effect back on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cutoutEditor.getSkinToneFilter().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            cutoutEditor.getSkinToneFilter().setShowOriginal(false);
        }
    }

    /**
     * Clearing currentBean before resetSeekBars means the bar resets cannot write into any preset.
     * The filter's render resources are then released on the render thread.
     */
    @Override
    protected void onReset() {
        super.onReset();
        syncTool();
        currentBean = null;
        skinToneAdapter.setSelectedPosition(-1);
        resetSeekBars();
        refreshCutout();
    }

    /**
     * With autoCreate false this returns null when no round or no info exists. With true it
     * creates both as needed, so saveInfo always gets a writable info.
     */
    private RoundSkinToneInfo getEditInfo(boolean autoCreate) {
        EditRound<RoundSkinToneInfo> round = getRound(autoCreate);
        if (round == null) return null;
        RoundSkinToneInfo editInfo = round.editInfo;
        if (editInfo == null && autoCreate) {
            editInfo = createEditInfo();
            round.editInfo = editInfo;
        }
        return editInfo;
    }

    private RoundSkinToneInfo createEditInfo() {
        EditRound<RoundSkinToneInfo> round = getRound(true);
        return new RoundSkinToneInfo(round.id);
    }

    /**
     * Same contract as getEditInfo, but creates the info inline for the round it already holds.
     */
    private RoundSkinToneInfo findEditInfo(boolean autoCreate) {
        EditRound<RoundSkinToneInfo> round = getRound(autoCreate);
        if (round == null) return null;
        if (round.editInfo == null && autoCreate) {
            round.editInfo = new RoundSkinToneInfo(round.id);
        }
        return round.editInfo;
    }

    private List<SkinToneBean> collectRoundBeans() {
        List<SkinToneBean> list = new ArrayList<>();
        List<EditRound<RoundSkinToneInfo>> rounds = RoundPool.getInstance().getSkinToneRoundList();
        for (EditRound<RoundSkinToneInfo> round : rounds) {
            if (round.editInfo != null && round.editInfo.getSkinToneBean() != null) {
                list.add(round.editInfo.getSkinToneBean());
            }
        }
        return list;
    }

    /**
     * The preset list is read on a background thread and applied on the UI thread. An empty or
     * missing list leaves the adapter and currentBean unchanged. Both initRecyclerView and
     * onPanelShown call this, so the first preset is re-selected each time the panel is shown.
     */
    private void loadFilters() {
        ThreadUtils.runBackground(() -> {
            List<SkinToneBean> filters = FilterDataManager.getInstance().getSkinToneConfig().filters;
            if (filters == null || filters.size() == 0) return;
            ThreadUtils.runUi(() -> {
                if (isDestroyed()) return;
                // The first preset becomes current and the bars are synced before the adapter gets
                // its data, so the list and the bars agree once it draws.
                currentBean = filters.get(0);
                updateSeekBars();
                skinToneAdapter.setSelectedPosition(0);
                skinToneAdapter.setData(filters);
            });
        });
    }

    private void bindSeekBars() {
        toneSeekBar.setSeekBarListener(seekBarListener);
        levelSeekBar.setSeekBarListener(seekBarListener);
    }

    private void initRecyclerView() {
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvSkin.setLayoutManager(lm);
        skinToneAdapter = new SkinToneAdapter();
        rvSkin.setAdapter(skinToneAdapter);

        // A click makes the tapped preset current, moves the bars to its stored values, writes it
        // into the round, records an undo step and centers the item.
        skinToneAdapter.setItemClickListener((position, bean) -> {
            currentBean = bean;
            updateSeekBars();
            saveInfo();
            pushStep();
            RecyclerScrollHelper.scrollToCenter(rvSkin, position, true);
        });
        // Turning off change animations lets selection updates redraw rows in place instead of
        // crossfading them.
        SimpleItemAnimator itemAnimation = (DefaultItemAnimator) rvSkin.getItemAnimator();
        if (itemAnimation != null) {
            itemAnimation.setSupportsChangeAnimations(false);
        }
        loadFilters();
    }

    private void initViews() {
        initRecyclerView();

        toneSeekBar.setTrackDrawable(R.drawable.xt_seekbar_progress);
        toneSeekBar.setCenterPointDrawable(0);

        toneSeekBar.refreshTrack();
    }

    /**
     * The round is copied so later edits to the live round do not change the stored step. If no
     * round exists, a step with a null round is pushed, and restoreStep treats that as deleting
     * the round.
     */
    private void pushStep() {
        EditRound<RoundSkinToneInfo> round = RoundPool.getInstance().findSkinToneRound(getRoundId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundSkinToneInfo> step = new FuncStep<>(47, round, 0);
        stepManager.push(step);
        updateStepState();
    }

    /**
     * The pool gets a copy, not the step's own round, so later edits cannot reach into the step
     * history. In round-based mode the copy also becomes the current round.
     */
    private void addRoundCopy(EditRound<RoundSkinToneInfo> src) {
        EditRound<RoundSkinToneInfo> round = src.instanceCopy();
        RoundPool.getInstance().addSkinToneRound(round);
        if (isRoundBased()) {
            currentRound = round;
        }
    }

    /**
     * A step with no round means the state before any edit, so the current round is removed. A
     * step whose round has a different id than the current one leaves the pool untouched.
     */
    private void restoreStep(FuncStep<RoundSkinToneInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSkinToneRound(getRoundId());
            resetRoundState();
        } else {
            EditRound<RoundSkinToneInfo> round = getRound(false);
            if (round == null) {
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                updateRoundInfo(step.round);
            }
        }
    }

    /**
     * A copy of the step's round is added to the pool. If the step carries an image, that image is
     * loaded.
     */
    private void applyRoundStep(RoundStep<RoundSkinToneInfo> step) {
        if (step == null) {
            return;
        }
        EditRound<RoundSkinToneInfo> round = step.round;
        if (round != null) {
            RoundPool.getInstance().addSkinToneRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Writes currentBean into the current round, creating the round first if needed, then redraws
     * the preview.
     */
    private void saveInfo() {
        RoundSkinToneInfo info = getEditInfo(true);
        if (info != null) {
            info.updateSkinToneInfo(currentBean);
            refreshPreview();
        }
    }

    private void updateSeekBars() {
        if (currentBean == null) {
            return;
        }

        // This computes tone / 2 * absoluteMax. For example, tone 0.5 with an absolute max of 200
        // gives (0.75 - 0.5) * 200 = 50.
        int toneProgress = (int) (((currentBean.tone - -1.0f) / 2.0f - 0.5f) * toneSeekBar.getAbsoluteMax());
        toneSeekBar.setProgress(toneProgress);
        // Level maps linearly: level 0.3 with an absolute max of 100 gives progress 30.
        int levelProgress = (int) ((currentBean.level - 0.0f) / 1.0f * levelSeekBar.getAbsoluteMax());
        levelSeekBar.setProgress(levelProgress);
    }

    private void refreshCutout() {
        if (cutoutEditor != null) {
            cutoutEditor.runOnRenderThread(() -> {
                cutoutEditor.getSkinToneFilter().release();
            });
        }
    }

    private void resetSeekBars() {
        toneSeekBar.setProgress(0);
        levelSeekBar.setProgress(0);
    }

    /**
     * The image of the step that remains is loaded, or the original image if that step has none. A
     * null current step clears every skin-tone round; otherwise only that step's round is removed.
     */
    private void undoRoundStep(RoundStep<RoundSkinToneInfo> currStep, RoundStep prevStep) {
        if (prevStep != null && prevStep.roundImage != null) {
            RoundStep.RoundImage image = prevStep.roundImage;
            loadRoundImage(image.path, image.width, image.height);
        } else {
            cutoutEditor.getImageLoader().resetImage();
        }
        if (currStep == null) {
            RoundPool.getInstance().clearSkinToneRound();
        } else if (currStep.round != null) {
            RoundPool.getInstance().deleteSkinToneRound(currStep.round.id);
        }
    }

    /**
     * Points the skin-tone filter at this panel's round id so it renders the right round's
     * settings.
     */
    private void syncTool() {
        cutoutEditor.getSkinToneFilter().setRoundId(getRoundId());
    }

    /**
     * Called only from restoreStep once the current round's id matches the snapshot's. It copies
     * the snapshot's preset into the pool's live round.
     */
    private void updateRoundInfo(EditRound<RoundSkinToneInfo> round) {
        RoundSkinToneInfo curInfo = RoundPool.getInstance().findSkinToneRound(round.id).editInfo;
        RoundSkinToneInfo srcInfo = round.editInfo;
        curInfo.updateSkinToneInfo(srcInfo.getSkinToneBean());
    }

    /**
     * Re-evaluates needsPro after a round was added or removed and passes the result to the
     * activity for item 54.
     */
    private void updateMenu() {
        activity.updateProState(54, needsPro());
    }

    /**
     * With no preset in the current round, the selection and bars are cleared. Otherwise the
     * stored preset becomes current, and the bars, the round and the list selection are brought
     * back in line with it.
     */
    private void restoreSelection() {
        RoundSkinToneInfo info = findEditInfo(false);
        if (info == null || info.getSkinToneBean() == null) {
            skinToneAdapter.setSelectedPosition(-1);
            resetSeekBars();
            refreshPreview();
        } else {
            currentBean = info.skinToneBean;
            updateSeekBars();
            saveInfo();

            int index = skinToneAdapter.indexOf(currentBean);
            skinToneAdapter.setSelectedPosition(index);
            RecyclerScrollHelper.scrollToCenter(rvSkin, index, true);
        }
    }

    /**
     * Enables or disables the activity's undo and redo buttons to match the panel's step stack.
     */
    private void updateStepState() {
        activity.updateUndoRedo(stepManager.hasPrev(), stepManager.hasNext());
    }
}
