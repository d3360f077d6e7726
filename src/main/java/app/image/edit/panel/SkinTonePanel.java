/*
 * Runs the skin tone edit panel. A horizontal list of tone presets is loaded on a background
 * thread, and two seek bars write tone and level into the selected preset. Each choice is stored
 * in the RoundSkinToneInfo of the current EditRound in the shared RoundPool and then rendered.
 * Picking a preset or finishing a drag pushes a snapshot of the round onto the step stack for undo
 * and redo. Opening the panel first makes sure the segmentation assets are present, then runs
 * detection on a rendered frame and applies the tone once a portrait is found for the round. After
 * saving it reports which named presets were used.
 */
package app.image.edit.panel;

import android.view.MotionEvent;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.SkinToneManager;
import app.filter.round.EditBackgroundPass;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.SkinToneAdapter;
import app.ui.binding.LevelToneBarBinding;
import app.util.RecyclerScrollUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.view.BubbleTextFormatter;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSkinToneInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import java.util.ArrayList;
import java.util.List;

public class SkinTonePanel extends RoundEditBase<RoundSkinToneInfo> {
    public LevelToneBarBinding binding;
    public AdjustBubbleSeekBar toneSeekBar;
    public AdjustBubbleSeekBar levelSeekBar;

    public SmartRecyclerView recyclerView;
    public SkinToneAdapter adapter;
    /**
     * Preset being edited; the seek bar listener writes tone and level straight into this object,
     * which at first load is an element of the list handed to the adapter.
     */
    public SkinToneBean selectedBean;


    public SkinTonePanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.SEGMENT);
    }

    /**
     * Runs on a background thread through loadFiltersAsync; a null or empty preset list returns
     * early, so the adapter keeps its old data and nothing is selected.
     */
    private void loadFilters() {
        List<SkinToneBean> filters = SkinToneManager.getInstance().getSkinToneGroup().filters;
        if (filters == null || filters.size() == 0) {
            return;
        }
        ThreadUtils.runOnMain(() -> onFiltersLoaded(filters));
    }

    /**
     * Runs later on the main thread, so it checks the activity first. It selects the first preset
     * and syncs the bars but does not commit, so nothing renders until detection or a user action
     * commits.
     */
    private void onFiltersLoaded(List<SkinToneBean> filters) {
        if (isActivityInvalid()) {
            return;
        }
        selectedBean = filters.get(0);
        syncSeekBarsFromBean();
        adapter.selectPosition(0);
        adapter.setData(filters);
    }

    /**
     * Order matters: the bean is set and the bars synced before the commit renders it, and the
     * step is pushed only after the pool holds the new info, so undo returns to this preset.
     */
    private void onSkinToneSelected(int pos, SkinToneBean bean) {
        selectedBean = bean;
        syncSeekBarsFromBean();
        commitSkinTone();
        pushCurrentStep();
        RecyclerScrollUtils.scrollToPositionSimple(recyclerView, pos,true);
    }

    /**
     * Reached 500 ms after onDetectResult finds a portrait; applies whatever bean is selected and
     * records it as a step.
     */
    private void onDetectReadyApply() {
        if (isInactive()) {
            return;
        }
        commitSkinTone();
        pushCurrentStep();
    }

    /**
     * Success callback of the segmentation asset download; detect(null) takes the first-open path
     * that detects on a rendered frame.
     */
    private void onDetectSuccess() {
        if (isInactive()) {
            return;
        }
        detect(null);
    }

    private void onDetectFailed() {
        activity.showLoadingDialog(false);
    }

    /**
     * Releases the skin tone filter; scheduleFaceDetect posts this to the editor's thread rather
     * than calling it here.
     */
    private void cancelFaceDetect() {
        imageEditor.getSkinToneFilter().onRelease();
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        binding = LevelToneBarBinding.bind(contentView);
        toneSeekBar = binding.toneSeekBar;
        levelSeekBar = binding.levelSeekBar;
        recyclerView = binding.rvSkin;

        // setupSeekBars also builds the recycler and starts a preset load, so recyclerView must be
        // assigned before it.
        setupSeekBars();
        bindSeekBars();
    }


    @Override
    public void onStepApplied(EditStep editStep) {
        // A null step is not filtered out; in the hidden branch its cast gives null and
        // applyRoundStep returns at once.
        if (editStep != null && editStep.editType != FuncType.SKIN_TONE) {
            return;
        }

        // Redo: while visible, the panel walks its own step stack forward; while hidden, the round
        // step is applied straight to the pool.
        if (isViewVisible()) {
            FuncStep<RoundSkinToneInfo> step = stepStack.next();
            restoreStep(step);
            updateUndoRedoButtons();
            restoreSelection();
        } else {
            applyRoundStep((RoundStep<RoundSkinToneInfo>) editStep);
            updateProStatus();
        }
    }


    public final RoundSkinToneInfo createEmptyInfo() {
        EditRound<RoundSkinToneInfo> round = getCurrentRound(true);
        return new RoundSkinToneInfo(round.id);
    }


    /**
     * With false this only reads: it returns null when there is no round or the round has no info.
     * With true it fills in an empty info for the round.
     */
    public final RoundSkinToneInfo getInfoOrNull(boolean createNewInfoIfEmpty) {
        EditRound<RoundSkinToneInfo> round = getCurrentRound(createNewInfoIfEmpty);
        if (round == null) {
            return null;
        } else if (round.editInfo == null && createNewInfoIfEmpty) {
            round.editInfo = new RoundSkinToneInfo(round.id);
        }
        return round.editInfo;
    }

    public final RoundSkinToneInfo getOrCreateInfo(boolean createNewRoundIfEmpty) {
        EditRound<RoundSkinToneInfo> round = getCurrentRound(createNewRoundIfEmpty);
        if (round == null) {
            return null;
        }
        RoundSkinToneInfo info = round.editInfo;
        if (info == null && createNewRoundIfEmpty) {
            info = createEmptyInfo();
            round.editInfo = info;
        }
        return info;
    }

    /**
     * Reads the bean through its getter, while collectSkinToneBeans reads the field; both skip
     * rounds with no info or no bean.
     */
    public final List<SkinToneBean> getSkinToneBeans() {
        List<SkinToneBean> beans = new ArrayList<>();
        for (EditRound<RoundSkinToneInfo> round : RoundPool.getInstance().getSkinToneRoundList()) {
            if (round.editInfo != null && round.editInfo.getSkinToneBean() != null) {
                beans.add(round.editInfo.getSkinToneBean());
            }
        }
        return beans;
    }


    @Override
    public void onAfterSave() {
        super.onAfterSave();

        // Reports one general usage event if any round has a bean, then one event per known preset
        // name. Each name is reported at most once even when several rounds use it; other names
        // are ignored.
        List<SkinToneBean> skinToneBeans = collectSkinToneBeans();
        if (skinToneBeans.size() > 0) {
            EventReporter.reportSkinToneUsed();

            boolean has001 = false;
            boolean has002 = false;
            boolean has003 = false;
            boolean has004 = false;
            boolean has005 = false;
            for (SkinToneBean skinToneBean : skinToneBeans) {
                if (skinToneBean == null) {
                    continue;
                }
                if ("st005".equals(skinToneBean.name)) {
                    has005 = true;
                } else if ("st001".equals(skinToneBean.name)) {
                    has001 = true;
                } else if ("st002".equals(skinToneBean.name)) {
                    has002 = true;
                } else if ("st003".equals(skinToneBean.name)) {
                    has003 = true;
                } else if ("st004".equals(skinToneBean.name)) {
                    has004 = true;
                }
            }

            if (has005) {
                EventReporter.reportSkinTone005();
            }

            if (has001) {
                EventReporter.reportSkinTone001();
            }

            if (has002) {
                EventReporter.reportSkinTone002();
            }

            if (has003) {
                EventReporter.reportSkinTone003();
            }

            if (has004) {
                EventReporter.reportSkinTone004();
            }

        }
    }

    public List<SkinToneBean> collectSkinToneBeans() {
        List<SkinToneBean> beans = new ArrayList<>();
        for (EditRound<RoundSkinToneInfo> editRound : RoundPool.getInstance().getSkinToneRoundList()) {
            if (editRound.editInfo != null && editRound.editInfo.skinToneBean != null) {
                beans.add(editRound.editInfo.skinToneBean);
            }
        }
        return beans;
    }

    @Override
    public void onShow() {
        super.onShow();


        // Each time the panel opens, the preset list is reloaded, on top of the load started by
        // setupRecycler.
        loadFiltersAsync();

        bindRoundId();

        // Without segmentation assets, detection waits for the download: success calls
        // detect(null), failure only hides the loading dialog.
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            activity.downloadAssets(AssetsType.SEGMENT,
                    () -> this.onDetectSuccess(),
                    () -> this.onDetectFailed());

            EventReporter.reportSegmentDownload();
        } else {
            detect(null);
        }

        EventReporter.reportPanelOpened();
    }

    public final void loadFiltersAsync() {
        ThreadUtils.runInBackground(() -> loadFilters());
    }

    public final void bindSeekBars() {
        toneSeekBar.setSeekBarListener(seekBarListener);
        levelSeekBar.setSeekBarListener(seekBarListener);
    }

    public final void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SkinToneAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setListener((pos, bean) -> onSkinToneSelected(pos, bean));

        SimpleItemAnimator itemAnimator = (DefaultItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);  // 设置更新item时，不做变化渐变
        }
        loadFiltersAsync();
    }

    public final void setupSeekBars() {
        setupRecycler();
        toneSeekBar.setTrackDrawable(R.drawable.xt_seekbar_progress);
        toneSeekBar.setCenterPointDrawable(0);
        toneSeekBar.showThumb();
    }

    /**
     * Handles the live seek bar callbacks: each changed progress renders at once, but a step is
     * pushed only when the drag stops.
     */
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean isChanged) {
            // Only changes flagged by isChanged are applied, and only once a preset is selected.
            if (isChanged && selectedBean != null) {
                if (seekBar == toneSeekBar) {
                    // Simplifies to progress / max, e.g. progress 50 of max 100 gives (0.25 + 0.5)
                    // × 2 − 1 = 0.5.
                    selectedBean.tone = (0.5f * progress / seekBar.getMax() + 0.5f) * 2 - 1f;
                } else if (seekBar == levelSeekBar) {
                    // Level is progress / max, e.g. 30 of 100 gives 0.3.
                    selectedBean.level = 0f + 1.0f * progress / seekBar.getMax();
                }
                commitSkinTone();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Commits once more, then pushes a step, so a whole drag becomes one undo step.
            activity.setAdjusting(false);
            commitSkinTone();
            pushCurrentStep();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float value) {
            return BubbleTextFormatter.formatProgress(this, seekBar, value);
        }
    };


    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // Undo: while visible the panel walks its stack back. While hidden, only a skin tone step
        // is reverted against the step that replaces it.
        if (isViewVisible()) {
            FuncStep<RoundSkinToneInfo> step = stepStack.prev();
            restoreStep(step);
            updateUndoRedoButtons();
            restoreSelection();
        } else {
            if (oldStep != null && oldStep.editType == FuncType.SKIN_TONE) {
                undoRoundStep((RoundStep<RoundSkinToneInfo>) oldStep, (RoundStep<RoundSkinToneInfo>) newStep);
                updateProStatus();
            }
        }
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getSkinToneFilter().queueRoundId(-1);
        }
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_skin_tone_panel;
    }

    @Override
    public void onDetectResult(boolean success) {
        super.onDetectResult(success);
        // Detection success is judged by the portrait stored for the current round id, not by the
        // success flag. With no portrait it shows a toast and applies nothing; otherwise it waits
        // 500 ms before applying.
        int roundId = getCurrentRoundId();
        Portrait portrait = DetectData.portraits.get(roundId);
        if (portrait == null || portrait.isEmpty()) {
            ToastUtils.showText(getString(R.string.no_detect_skin));
            return;
        }

        recyclerView.postDelayed(() -> this.onDetectReadyApply(), 500);
    }

    /**
     * The stack is cleared at both start and finish, so undo history never crosses editing
     * sessions.
     */
    @Override
    public void onEditStart() {
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.SKIN_TONE;
    }


    /**
     * The step stores the result of instanceCopy, not the pooled round. When there is no round for
     * the edit id, it stores a null round, which restoreStep treats as removing the edit.
     */
    public final void pushCurrentStep() {
        int editId = getEditId();
        EditRound<RoundSkinToneInfo> round = RoundPool.getInstance().findSkinToneRound(editId);
        if (round != null) {
            round = round.instanceCopy();
        }

        FuncStep<RoundSkinToneInfo> funcStep = new FuncStep<>(FuncType.SKIN_TONE, round, 0);
        stepStack.push(funcStep);
        updateUndoRedoButtons();
    }

    /**
     * The pool gets the copy; while visible, editRound is pointed at that pooled copy so later
     * edits land in the pool.
     */
    public final void addRoundToPool(EditRound<RoundSkinToneInfo> round) {
        round = round.instanceCopy();
        RoundPool.getInstance().addSkinToneRound(round);
        if (isViewVisible()) {
            editRound = round;
        }
    }

    public final void restoreStep(FuncStep<RoundSkinToneInfo> step) {
        // 如果step里的数据为空，则移除当前编辑
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSkinToneRound(getEditId());
            clearCurrentRound();
            return;
        }

        // There are three cases: with no current round, the step's round is added; with the same
        // id, only its bean is copied in; with a different id, nothing changes.
        EditRound<RoundSkinToneInfo> curRound = getCurrentRound(false);
        if (curRound == null) {
            addRoundToPool(step.round);
        } else if (curRound.id == step.round.id) {
            updateRoundInfo(step.round);
        }
    }


    //将RoundStep round 添加到RoundPool中
    public final void applyRoundStep(RoundStep<RoundSkinToneInfo> step) {
        if (step == null) {
            return;
        }

        // Adds a copy so the step's own round is not shared with the pool; a round image restarts
        // identification on that image path.
        if (step.round != null) {
            RoundPool.getInstance().addSkinToneRound(step.round.instanceCopy());
        }

        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * Creates the round with an empty info and registers it in the pool in the same call, so a new
     * round is always findable by id.
     */
    @Override
    public EditRound<RoundSkinToneInfo> createRound(int roundId) {
        EditRound<RoundSkinToneInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundSkinToneInfo(round.id);
        RoundPool.getInstance().addSkinToneRound(round);
        return round;
    }

    /**
     * Creates a round and info if none exist yet, then writes the selected bean into it and
     * re-renders.
     */
    public final void commitSkinTone() {
        RoundSkinToneInfo info = getOrCreateInfo(true);
        if (info != null) {
            info.updateSkinToneInfo(selectedBean);
            requestRender();
        }
    }

    public final void syncSeekBarsFromBean() {
        if (selectedBean == null) {
            return;
        }
        // Tone maps to ((tone + 1) / 2 − 0.5) × absolute max, e.g. tone 0.5 with absolute max 100
        // gives 25. Level maps to level × absolute max, e.g. 0.3 gives 30. The int cast truncates
        // toward zero.
        toneSeekBar.setProgress((int) (((selectedBean.tone - -1) / 2 - 0.5f) * toneSeekBar.getAbsoluteMax()));
        levelSeekBar.setProgress((int) ((1.0f * (selectedBean.level - 0)) / 1 * levelSeekBar.getAbsoluteMax()));
    }

    @Override
    public int getFuncType() {
        return FuncType.SKIN_TONE;
    }

    /**
     * Selecting a round removes any skin tone round stored under that id from the pool.
     */
    @Override
    public void onSelectRound(int roundId) {
        RoundPool.getInstance().deleteSkinToneRound(roundId);
    }

    public final void scheduleFaceDetect() {
        if (imageEditor != null) {
            imageEditor.postToThread(this::cancelFaceDetect);
        }
    }

    public final void resetSeekBars() {
        toneSeekBar.setProgress(0);
        levelSeekBar.setProgress(0);
    }


    /**
     * The image side is restored first: it re-identifies the new step's image or clears the
     * pre-pass texture. The pool side then drops all skin tone rounds when there is no old step,
     * or just the old step's round by id.
     */
    public final void undoRoundStep(RoundStep<RoundSkinToneInfo> oldStep, RoundStep newStep) {
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (oldStep == null) {
            RoundPool.getInstance().clearSkinToneRound();
        } else if (oldStep.round != null) {
            RoundPool.getInstance().deleteSkinToneRound(oldStep.round.id);
        }
    }

    @Override
    public boolean isPreviewing() {
        // Returns false when the feature is open. Otherwise it returns true as soon as any pooled
        // round uses a pro preset.
        if (VipManager.getInstance().isFeatureOpen()) {
            return false;
        }

        final List<SkinToneBean> beans = getSkinToneBeans();
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).proBean()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void detect(DetectData.InfoType type) {
        // Returns quietly when the editor is missing or not ready, so no detection or tip happens.
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }

        if (type == null) {
            // panel初次打开
            this.showIdentifyTip(getString(R.string.skin_detect_ing_tip), "skindetect_pop_cancel");
            // Detection runs on the next rendered frame's texture, only if the segmentation assets
            // are present. The result check always hops back to the main thread.
            imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
                @Override
                public void onFrameReady(int texture, int width, int height) {
                    // 调用检测
                    if (AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                        activity.getDetectHandler().detectAndCache(getCurrentRoundId(), texture, DetectData.InfoType.SEGMENT, null);
                    }
                    ThreadUtils.runOnMain(() -> this.refreshAfterDetect());
                }

                // It passes false, but onDetectResult here decides by looking up the stored
                // portrait, so a successful detection still applies the tone.
                private void refreshAfterDetect() {
                    if (isInactive()) {
                        return;
                    }
                    clearHighlight();
                    onDetectResult(false);
                }
            });
        } else {
            super.detect(type);
        }
    }


    public final void bindRoundId() {
        imageEditor.getSkinToneFilter().queueRoundInit(getEditId());
    }

    /**
     * The pool must already hold a round with this id and with info, otherwise this throws. The
     * step's bean is written into the pooled info in place.
     */
    public final void updateRoundInfo(EditRound<RoundSkinToneInfo> round) {
        EditRound<RoundSkinToneInfo> original = RoundPool.getInstance().findSkinToneRound(round.id);
        original.editInfo.updateSkinToneInfo(round.editInfo.getSkinToneBean());
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // While a finger is down the skin tone filter is disabled, and it is enabled again on
        // lift, so a press shows the image without the tone.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getSkinToneFilter().queueDisabled(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getSkinToneFilter().queueDisabled(false);
        }
    }

    /**
     * Tells the activity whether this panel currently previews pro presets.
     */
    public final void updateProStatus() {
        activity.updateProState(54, isPreviewing());
    }

    public final void restoreSelection() {
        RoundSkinToneInfo info = getInfoOrNull(false);
        // With no saved preset the list is cleared, the bars are zeroed and the image is
        // re-rendered without reselecting anything.
        if (info == null || info.getSkinToneBean() == null) {
            adapter.selectPosition(-1);
            resetSeekBars();
            requestRender();
            return;
        }

        // The saved bean is adopted, synced to the bars and re-committed before the list is
        // selected and scrolled to match it.
        selectedBean = info.skinToneBean;
        syncSeekBarsFromBean();
        commitSkinTone();

        int position = adapter.indexOf(selectedBean);
        adapter.selectPosition(position);
        RecyclerScrollUtils.scrollToPositionSimple(recyclerView, position,true);
    }

    public final void updateUndoRedoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Returns the panel to a neutral state: the round is rebound, nothing is selected, the bars
     * are zeroed and the filter is released on the editor thread.
     */
    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        bindRoundId();
        selectedBean = null;
        adapter.selectPosition(-1);
        resetSeekBars();
        scheduleFaceDetect();
    }
}
