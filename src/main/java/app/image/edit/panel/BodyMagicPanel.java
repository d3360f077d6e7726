/*
 * Drives the body-reshaping preset panel. A horizontal preset list and a strength seek bar write
 * per-body intensities into the current round's info, keyed by the static EditStatus.selectedBody
 * index. Picking a preset or releasing the seek bar runs applyConfig, requests a render and pushes
 * a round snapshot onto the panel's stepStack; undo and redo apply those snapshots back to
 * RoundPool through applyFuncStep. While the panel is hidden, undo and redo arrive as RoundStep
 * objects and go straight to RoundPool instead. onConfirm opens a session: it loads the presets in
 * the background, pushes the base snapshot and starts detection.
 */
package app.image.edit.panel;

import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.BodyMagicBean;
import com.weltetec.xt.bean.BodyMagicConfigBean;
import com.weltetec.xt.bean.BodyMagicValueBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBodyMagicInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.prilaren.album.view.SmartRecyclerView;

import app.beauty.menu.EditOverlay;
import app.config.BodyMagicManager;
import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.util.RecyclerScrollUtils;
import app.view.BubbleTextFormatter;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.BodyMagicAdapter;
import app.ui.binding.BodyMagicPanelBinding;
import app.dialog.LoadingDialog;
import app.filter.round.EffectChain;
import app.filter.round.EditBackgroundPass;
import app.filter.round.ImageDrawer;

import java.util.ArrayList;
import java.util.List;

public class BodyMagicPanel extends RoundEditBase<RoundBodyMagicInfo> {

    public BodyMagicPanelBinding binding;

    public SmartRecyclerView recyclerView;
    public AdjustBubbleSeekBar seekBar;
    public ImageView toggleView;

    public BodyMagicAdapter adapter;
    /**
     * Preset last picked. It is null before any pick, and after a body switch when the body's
     * stored name matches no preset. Seek bar drags are ignored while it is null.
     */
    public BodyMagicConfigBean curConfig;

    /**
     * True until the first detection result, so the first-use toast shows once per created view.
     */
    public boolean firstTip;

    /**
     * Set by onConfirm. It is cleared by the first dismissLoading after an edit, or by
     * restoreVisibility when an editor exists, so the flushSaveData overlay appears at most once
     * per session.
     */
    public boolean needsCommit = false;

    public BodyMagicPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.BODY);
    }

    @Override
    public int getFuncType() {
        // edit type of the body magic function
        return FuncType.BODY_MAGIC;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_body_magic_panel;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        binding = BodyMagicPanelBinding.bind(contentView);
        recyclerView = binding.bodyMagicList;
        seekBar = binding.bodyMagicSeekBar;

        toggleView = activity.bodyView;

        firstTip = true;
        initViews();
    }

    @Override
    public void initEditView() {
        setTouchState(-1);
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public void onDetectResult(boolean succ) {
        applyDetectResult();
        createDefaultIdentifyView();
        if (firstTip) {
            firstTip = false;
            ToastUtils.showTextNow(getString(R.string.body_magic_first_tip));
            // The toast is dismissed after 2000 ms.
            ThreadUtils.runUiDelayed(ToastUtils::dismiss, 2000L);
        }
    }

    @Override
    public void onEditStart() {
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    @Override
    public void onEditCancel() {
        super.onEditCancel();
    }

    @Override
    public void onRectSelected(int selectedBody) {
        // Negative indices, and a repeat of the body already selected, are ignored, so re-tapping
        // the same person pushes no step.
        if (selectedBody < 0) {
            return;
        }
        if (EditStatus.selectedBody == selectedBody) {
            return;
        }

        EditStatus.selectedBody = selectedBody;
        activity.getPersonMarkView().setSelectRect(selectedBody);

        // Looks up without creating. A body never edited gets the defaults 0.5 and "None" in the
        // round info, and no bean is added.
        BodyMagicBean bean = findOrCreateBodyMagicBean(false);
        RoundBodyMagicInfo roundInfo = getRoundBodyMagicInfo(false);
        if (bean == null) {
            if (roundInfo != null) {
                roundInfo.adjustProgress = 0.5f;
                roundInfo.currentMagicName = "None";
            }
        } else {
            if (roundInfo != null) {
                roundInfo.adjustProgress = bean.adjustProgress;
                roundInfo.currentMagicName = bean.magicName;
            }
        }
        refreshAdapterSelection();
        refreshSeekBar();
        // Nulled so that pushFuncStep does not overwrite the values just copied with the previous
        // body's preset. It is then restored to the preset whose name this body now shows.
        curConfig = null;
        pushFuncStep();
        curConfig = roundInfo == null ? null : adapter.findBeanByName(roundInfo.currentMagicName);
    }

    /**
     * If a preset is active, its stored progress for the selected body and its name are written
     * into the round first. Then an instanceCopy of the round is pushed; with no round, the step
     * carries null, which applyFuncStep later treats as deleting the round.
     */
    public final void pushFuncStep() {
        EditRound<RoundBodyMagicInfo> round = RoundPool.getInstance().findBodyMagicRound(getEditId());
        if (round != null && round.editInfo != null && curConfig != null) {
            round.editInfo.adjustProgress = curConfig.getCurTargetAdjustProgress(EditStatus.selectedBody);
            round.editInfo.currentMagicName = curConfig.name;
        }
        EditRound<RoundBodyMagicInfo> copy = round == null ? null : round.instanceCopy();
        FuncStep<RoundBodyMagicInfo> funcStep = new FuncStep<>(FuncType.BODY_MAGIC, copy, 0);
        stepStack.push(funcStep);
        refreshUndoButtons();
    }

    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != FuncType.BODY_MAGIC) {
            return;
        }
        if (!isViewVisible()) {
            RoundStep<RoundBodyMagicInfo> roundStep = (RoundStep<RoundBodyMagicInfo>) step;
            restoreRoundStep(roundStep);
            return;
        }
        FuncStep<RoundBodyMagicInfo> funcStep = stepStack.next();
        applyFuncStep(funcStep);
        refreshUndoButtons();
        refreshAdapterSelection();
        refreshSeekBar();
    }

    /**
     * A null step or round deletes the pool entry for the edit id and clears the current round.
     * Otherwise the snapshot is added when no round exists, or merged when the ids match; a
     * current round with another id is left unchanged. A render is requested in every case.
     */
    public final void applyFuncStep(FuncStep<RoundBodyMagicInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteBodyMagicRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundBodyMagicInfo> round = getCurrentRound(false);
            if (round == null) {
                addRoundFromStep(step.round);
            } else {
                if (round.id == step.round.id) {
                    updateRoundInfo(step.round);
                }
            }
        }
        requestRender();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isViewVisible()) {
            if (oldStep != null && oldStep.editType == FuncType.BODY_MAGIC) {
                undoRoundStep((RoundStep<RoundBodyMagicInfo>) oldStep, (RoundStep<RoundBodyMagicInfo>) newStep);
            }
            return;
        }
        FuncStep<RoundBodyMagicInfo> funcStep = stepStack.prev();
        applyFuncStep(funcStep);
        refreshUndoButtons();
        refreshAdapterSelection();
        refreshSeekBar();
    }

    public final void refreshUndoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setTouchState(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setTouchState(getEditId());
        }
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        adapter.updateSelection(-1);
        if (imageEditor == null) {
            return;
        }
        toggleView.setSelected(false);
        toggleView.setVisibility(View.INVISIBLE);
        setTouchState(getEditId());
        imageEditor.runOnGlThread(this::clearDetectCache);
        needsCommit = false;
        EditOverlay.removeOverlay(activity);
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        loadRoundsAsync();
        clearState();
        setTouchState(getEditId());
        pushFuncStep();
        refreshSeekBar();
        detect(null);

        needsCommit = true;
        EventReporter.reportBodyMagicEnter();
    }

    @Override
    public void onAfterSave() {
        super.onAfterSave();
        clearBodyMagicNames();
    }

    /**
     * Reports analytics only: one save event when any bean exists, then one event per bean with a
     * non-empty magicName. Null beans are skipped.
     */
    public final void clearBodyMagicNames() {
        List<BodyMagicBean> list = collectBodyMagicBeans();
        if (list.size() > 0) {
            EventReporter.reportBodyMagicSave();
            for (BodyMagicBean bean : list) {
                if (bean == null || TextUtils.isEmpty(bean.magicName)) {
                    continue;
                }
                EventReporter.reportBodyMagicItemSave(bean.magicName);
            }
        }
    }

    @Override
    public void onSelectRound(int roundId) {
        RoundPool.getInstance().deleteBodyMagicRound(roundId);
    }

    @Override
    public void detect(DetectData.InfoType infoType) {
        ImageDrawer drawer = imageEditor;
        if (drawer == null || !drawer.isReady()) {
            return;
        }
        if (infoType == null) {
            showIdentifyTip(getString(R.string.image_body_identifying), "bodydetect_pop_cancel");
            imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
                @Override
                public void onFrameReady(int frameBuff, int frameW, int frameH) {
                    int ret = activity.getDetectHandler().detectAndCache(getCurrentRoundId(), frameBuff, DetectData.InfoType.FACE, null);
                    // Only -1 is treated as failure here; it is logged and detection carries on.
                    if (ret == -1) {
                        Log.e(getClass().getSimpleName(), "detect error, id= " + ret);
                    }
                    ret = activity.getDetectHandler().detectAndCache(getCurrentRoundId(), frameBuff, DetectData.InfoType.BODY, null);
                    if (ret == -1) {
                        Log.e(getClass().getSimpleName(), "detect error, id= " + ret);
                    }
                    ThreadUtils.runUi(this::finishDetect);
                }

                private void finishDetect() {
                    // Skips result handling if the panel became inactive while detection ran.
                    if (isInactive()) {
                        return;
                    }
                    clearHighlight();
                    BodyMagicPanel.this.onDetectResult(false);
                }
            });
        } else {
            super.detect(infoType);
        }
    }

    public final void applyDetectResult() {
        // The mask is drawn only when the first element of the cached body data is greater than 1.
        // Missing data draws nothing.
        float[] boneData = DetectData.bodyData.get(getCurrentRoundId());
        // 找到了人物
        boolean hasBodyPoint = boneData != null && boneData[0] > 1;
        if (hasBodyPoint) {
            showPersonMask(boneData, EditStatus.selectedBody);
        }
    }

    @Override
    public IdentifyControlView createDefaultIdentifyView() {
        // The failure tip and default view appear only when body data exists and its first element
        // is 0 or less; null data or a positive value returns null. So a first element of 0.5
        // shows neither the mask nor the failure tip.
        float[] bodyData = DetectData.bodyData.get(getCurrentRoundId());
        if (bodyData == null || bodyData[0] > 0) {
            return null;
        }
        activity.showTip(getString(R.string.image_identify_body_fail));
        return super.createDefaultIdentifyView();
    }

    /**
     * Restores the image of the step that is now current, or clears the pre-pass texture when that
     * step has none. Then it removes what the undone step added: all body magic rounds when
     * oldStep is null, otherwise only its round.
     */
    public final void undoRoundStep(RoundStep<RoundBodyMagicInfo> oldStep, RoundStep newStep) {
        // 恢复旧图片
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (oldStep == null) {
            RoundPool.getInstance().clearBodyMagicRound();
        } else {
            if (oldStep.round != null) {
                RoundPool.getInstance().deleteBodyMagicRound(oldStep.round.id);
            }
        }
    }

    /**
     * Redo while hidden. An instanceCopy of the step's round goes back into RoundPool and
     * identification restarts on the step's image; a null step does nothing.
     */
    public final void restoreRoundStep(RoundStep<RoundBodyMagicInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            EditRound<RoundBodyMagicInfo> roundCopy = step.round.instanceCopy();
            RoundPool.getInstance().addBodyMagicRound(roundCopy);
        }

        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    private void loadBodyMagicData() {
        // Runs on a background thread via loadRoundsAsync, and hands the list to the UI thread.
        List<BodyMagicConfigBean> data = BodyMagicManager.getInstance().getConfigsCopy();
        ThreadUtils.runUi(() -> onBodyDataLoaded(data));
    }

    private void onBodyDataLoaded(List<BodyMagicConfigBean> data) {
        if (isActivityInvalid()) {
            return;
        }
        adapter.setData(data);
        // Refreshed after setData because indexOfName searches the newly loaded list.
        refreshAdapterSelection();
    }

    public final void loadRoundsAsync() {
        ThreadUtils.runBackground(this::loadBodyMagicData);
    }

    public final RoundBodyMagicInfo getRoundBodyMagicInfo(boolean create) {
        // create is passed through to getCurrentRound; null is returned when no round results.
        EditRound<RoundBodyMagicInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        return round.editInfo;
    }

    public final void refreshAdapterSelection() {
        if (adapter == null) {
            return;
        }
        // Position 0 is used when there is no round; otherwise it is the index of the round's
        // stored preset name.
        int adapterPosition = 0;
        EditRound<RoundBodyMagicInfo> round = getCurrentRound(false);
        if (round != null && round.editInfo != null) {
            String targetShapeName = round.editInfo.currentMagicName;
            adapterPosition = adapter.indexOfName(targetShapeName);
        }
        adapter.updateSelection(adapterPosition);
        RecyclerScrollUtils.scrollToPositionSimple(recyclerView, adapterPosition, true);
    }

    /**
     * Hidden when there is no round, or when the stored name matches no preset or the none preset.
     * Otherwise the stored 0..1 progress is scaled to the bar: 0.5 with a max of 100 gives 50, and
     * the cast truncates, so 0.257 gives 25.
     */
    public final void refreshSeekBar() {
        RoundBodyMagicInfo info = getRoundBodyMagicInfo(false);
        if (info == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }

        BodyMagicConfigBean config = adapter.findBeanByName(info.currentMagicName);
        if (config == null || config.isNoneBean()) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            int progress = (int) (info.adjustProgress * seekBar.getMax());
            seekBar.setProgress(progress);
        }
    }

    public final void initViews() {
        initRecyclerView();
        seekBar.setSeekBarListener(seekBarListener);
    }

    public final void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BodyMagicAdapter();
        adapter.setListener(itemSelectListener);
        recyclerView.setAdapter(adapter);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            // Turns off change animations so that updateSelection rebinds items without the
            // default cross-fade.
            itemAnimator.setSupportsChangeAnimations(false);
        }
    }

    public final void clearState() {
    }

    public final void addRoundFromStep(EditRound<RoundBodyMagicInfo> round) {
        // The pool receives instanceCopy of the snapshot. The panel's editRound switches to it
        // only while the panel is visible.
        EditRound<RoundBodyMagicInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addBodyMagicRound(copy);
        // 更新当前round
        if (isViewVisible()) {
            editRound = copy;
        }
    }

    @Override
    public EditRound<RoundBodyMagicInfo> createRound(int editId) {
        // The info is tied to the round's id, and the round is registered in RoundPool before
        // being returned.
        EditRound<RoundBodyMagicInfo> round = new EditRound<>(editId);
        round.editInfo = new RoundBodyMagicInfo(round.id);
        RoundPool.getInstance().addBodyMagicRound(round);
        return round;
    }

    public final void updateRoundInfo(EditRound<RoundBodyMagicInfo> round) {
        // The id must be present in RoundPool, otherwise target is null. The pooled info is
        // updated in place.
        EditRound<RoundBodyMagicInfo> target = RoundPool.getInstance().findBodyMagicRound(round.id);
        target.editInfo.update(round.editInfo);
    }

    public final BodyMagicAdapter.OnBodyMagicSelectListener itemSelectListener = (pos, config) -> onMagicSelected(pos, config);

    /**
     * Restarts the preset at the progress last stored on the config for this body. applyConfig
     * keeps that stored value current.
     */
    private void onMagicSelected(int pos, BodyMagicConfigBean config) {
        curConfig = config;
        float progress = config.getCurTargetAdjustProgress(EditStatus.selectedBody);
        onProgressChanged(progress);
        refreshSeekBar();
    }

    public final void onProgressChanged(float progress) {
        // Full commit path: loading dialog, apply, render, one undo step. Dismissal is queued on
        // the GL thread after the render request, then posted to the UI thread.
        showLoading(true);
        applyConfig(curConfig, progress);
        requestRender();
        pushFuncStep();
        imageEditor.runOnGlThread(this::dismissLoadingLater);
    }

    private void dismissLoadingLater() {
        ThreadUtils.runUi(this::dismissLoading);
    }

    private void dismissLoading() {
        // Skipped once the activity is finishing or destroyed; otherwise it also triggers the
        // one-time commit.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        showLoading(false);
        commitIfPending();
    }

    @Override
    public void showLoading(boolean show) {
        // The dialog is created lazily on show and dropped on hide, so each show after a hide
        // builds a new dialog.
        if (show && identifyDialog == null) {
            identifyDialog = new LoadingDialog(activity, getString(R.string.Loading), false);
        }
        if (show) {
            identifyDialog.show();
        } else if (identifyDialog != null) {
            identifyDialog.dismiss();
            identifyDialog = null;
        }
    }

    public final void commitIfPending() {
        if (!needsCommit) {
            return;
        }
        // The flag is cleared before flushing, so the overlay is shown once.
        needsCommit = false;
        flushSaveData();
    }

    public final void flushSaveData() {
        EditOverlay.showOverlay(activity);
    }

    private void clearDetectCache() {
        ImageDrawer chain = imageEditor;
        chain.getBodyMagicFilter().scheduleRelease();
    }

    public final void applyConfig(BodyMagicConfigBean config, float adjustProgress) {
        // Writes into the selected body's bean, creating a round and bean if needed. A null or
        // TYPE_NONE preset resets the bean.
        BodyMagicBean target = findOrCreateBodyMagicBean(true);
        if (target == null) {
            return;
        }

        if (config == null || config.type == BodyMagicConfigBean.TYPE_NONE) {
            target.reset();
        } else {
            // Every caller passes curConfig as config. Storing the progress per body here is what
            // lets onMagicSelected restore it, and each of the 13 intensity arrays is then mapped
            // through computeIntensity.
            curConfig.updateTargetAdjustProgress(EditStatus.selectedBody, adjustProgress);
            target.adjustProgress = adjustProgress;
            target.magicName = curConfig.name;
            target.slimBodyMode = config.slimBodyMode;
            target.slimBodyIntensity = computeIntensity(config.slimBody, adjustProgress);
            target.boobIntensity = computeIntensity(config.boob, adjustProgress);
            target.hipIntensity = computeIntensity(config.hip, adjustProgress);
            target.liftIntensity = computeIntensity(config.lift, adjustProgress);
            target.bellyIntensity = computeIntensity(config.belly, adjustProgress);
            target.longLegIntensity = computeIntensity(config.longLeg, adjustProgress);
            target.shrinkHeadIntensity = computeIntensity(config.shrinkHead, adjustProgress);
            target.longNeckIntensity = computeIntensity(config.longNeck, adjustProgress);
            target.slimLegIntensity = computeIntensity(config.slimLeg, adjustProgress);
            target.neckIntensity = computeIntensity(config.neck, adjustProgress);
            target.shoulderIntensity = computeIntensity(config.shoulder, adjustProgress);
            target.broadIntensity = computeIntensity(config.broad, adjustProgress);
            target.slimArmsIntensity = computeIntensity(config.slimArms, adjustProgress);
        }
    }

    /**
     * v needs at least three elements: min, mid and max. These become control points at progress
     * -1, 0, 0.5 and 1, with progress 0 fixed at intensity 0, and getV evaluates them. For
     * example, v = {-0.2, 0.4, 0.8} pairs progress 0.5 with 0.4 and progress 1 with 0.8.
     */
    public final float computeIntensity(float[] v, float progress) {
        float min = v[0];
        float mid = v[1];
        float max = v[2];
        BodyMagicValueBean bodyMagicValueBean = new BodyMagicValueBean(
                new BodyMagicValueBean.VPBean(-1, min),
                new BodyMagicValueBean.VPBean(0, 0f),
                new BodyMagicValueBean.VPBean(0.5f, mid),
                new BodyMagicValueBean.VPBean(1, max)
        );
        return bodyMagicValueBean.getV(progress);
    }

    /**
     * Beans are kept per body index. With create false, a missing round or bean gives null; with
     * create true, a new bean tagged with the selected body is added to the round info.
     */
    public final BodyMagicBean findOrCreateBodyMagicBean(boolean create) {
        RoundBodyMagicInfo info = getRoundBodyMagicInfo(create);
        if (info == null) {
            return null;
        }
        BodyMagicBean bean = info.findBodyMagicBean(EditStatus.selectedBody);
        if (bean == null && create) {
            bean = new BodyMagicBean();
            bean.targetIndex = EditStatus.selectedBody;
            info.addBodyMagicBean(bean);
        }
        return bean;
    }

    /**
     * Gathers beans from every pooled body magic round, skipping null rounds, infos and bean
     * lists. The returned beans themselves may still be null.
     */
    public final List<BodyMagicBean> collectBodyMagicBeans() {
        List<BodyMagicBean> list = new ArrayList<>();
        List<EditRound<RoundBodyMagicInfo>> rounds = RoundPool.getInstance().getBodyMagicRoundList();
        for (EditRound<RoundBodyMagicInfo> round : rounds) {
            if (round == null || round.editInfo == null || round.editInfo.bodyMagicBeans == null) {
                continue;
            }
            list.addAll(round.editInfo.bodyMagicBeans);
        }
        return list;
    }

    public final void setTouchState(int roundId) {
        // Queues the brush id on the body magic filter; does nothing before the editor exists.
        ImageDrawer chain = imageEditor;
        if (chain != null) {
            chain.getBodyMagicFilter().setBrushIdQueued(roundId);
        }
    }

    /**
     * While dragging, only the bean is updated and rendered. The loading dialog, undo step and
     * commit come once on release through onProgressChanged, so one drag makes one undo step.
     */
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bubbleSeekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (curConfig == null) {
                    return;
                }
                // Bar position as a 0..1 fraction; for example, 30 of 100 gives 0.3.
                float value = progress * 1.0f / bubbleSeekBar.getMax();
                applyConfig(curConfig, value);
                requestRender();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bubbleSeekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bubbleSeekBar) {
            activity.setAdjusting(false);
            float progress = bubbleSeekBar.getProgress() * 1.0f / bubbleSeekBar.getMax();
            BodyMagicPanel.this.onProgressChanged(progress);
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar bubbleSeekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, bubbleSeekBar, progress);
        }
    };

}
