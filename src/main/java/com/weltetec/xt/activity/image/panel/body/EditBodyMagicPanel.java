/*
 * Runs the body-reshaping preset panel of the image editor: a horizontal list of presets and a
 * seek bar set per-body intensities that are stored in the body-magic rounds of RoundPool and
 * drawn by the body renderer. On show it loads presets off the UI thread, records a baseline
 * history step, then detects faces and bodies before offering body selection. Choosing a preset or
 * releasing the seek bar writes values into the selected body's bean, requests a render and pushes
 * a FuncStep onto projectorLayoutManager, which undo and redo replay while the panel is open. When
 * the panel is closed, undo and redo instead work on RoundStep entries by removing or re-adding
 * whole rounds and reloading the saved image. EditStatus.selectedBody is the shared index that
 * picks which body's bean every read and write touches.
 */
package com.weltetec.xt.activity.image.panel.body;

import android.animation.Animator;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import com.weltetec.xt.adapter.MagicFilterAdapter;
import com.weltetec.xt.bean.BodyMagicBean;
import com.weltetec.xt.bean.BodyMagicConfigBean;
import com.weltetec.xt.bean.BodyMagicValueBean;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.dialog.LoadingDialog3;
import app.billing.EventReporter;
import com.weltetec.xt.manager.config.MagicDataLoader;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBodyMagicInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.image.editor.ColorPickTool;
import com.weltetec.xt.util.RecyclerScrollHelper;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditBodyMagicPanel extends BaseEditPanel<RoundBodyMagicInfo> {
    /**
     * Horizontal preset list, bound from R.id.body_magic_rv.
     */
    @BindView(R.id.body_magic_rv)
    SmartRecyclerView rvFilter;
    /**
     * Intensity bar; its progress divided by getMax() gives the 0 to 1 value stored as
     * adjustProgress.
     */
    @BindView(R.id.sb_body_magic)
    AdjustBubbleSeekBar adjustSb;

    /**
     * 滤镜list适配器
     */
    private MagicFilterAdapter filterAdapter;
    /**
     * Taken from activity.multiBodyIv in init; onHide deselects and hides it.
     */
    ImageView bodyImageView;
    /**
     * Preset applied by drags and pushed into history; null while no preset is chosen for the
     * selected body, and the seek bar ignores drags then.
     */
    private BodyMagicConfigBean currentConfig;
    /**
     * True from init until the first detection finishes, so the first-use tip shows once per panel
     * init.
     */
    private boolean showFirstTip;
    /**
     * Lottie view added to activity.transformView while the enhance animation plays; null when
     * none is attached.
     */
    private LottieAnimationView enhanceAnimView;

    public EditBodyMagicPanel(ImageEditActivity activity) {
        super(activity, PanelType.DetectType.BODY);
    }

    @Override
    protected void init() {
        // Base init must run first because activity and the bound views come from it.
        super.init();
        bodyImageView = activity.multiBodyIv;
        // Set before initViews so the tip is armed for the first detection.
        showFirstTip = true;
        initViews();
    }

    @Override
    public void onSave() {
        super.onSave();
        // Runs after the base save; reports the chosen presets across every body-magic round to
        // EventReporter.
        releaseMagicCache();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Presets load in the background, so the list may fill after the rest of onShow has run.
        loadMagicConfigs();
        resetPanelState();
        
        // Points the body renderer at this panel's round so its edits are drawn.
        setBodyDetectIndex(getRoundId());
        // Records a baseline FuncStep so the first undo in the panel can return to the entry
        // state.
        pushEditStep();
        refreshAdjustBar();
        
        // A null bound asks for detection without limiting it to a region.
        detectBodies(null);
        // Armed after detection starts; consumed when the first applyMagicProgress finishes.
        pendingAnim = true;
        EventReporter.bodyMagicEnter();
    }

    @Override
    protected void onConfirm() {
        projectorLayoutManager.clear();
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        super.onCompareTouch(event);
        // While the compare button is held, round id -1 makes the body renderer show no round;
        // releasing it restores this panel's round.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setBodyDetectIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setBodyDetectIndex(getRoundId());
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
    }

    /**
     * Returns at once if the editor is missing or not ready, leaving no loading view shown.
     */
    protected void detectBodies(Rect normalBound) {
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        showIdentifyLoading(getString(R.string.image_body_identifying), "bodydetect_pop_cancel");
        imageEditor.getColorPickTool().pick(new ColorPickTool.BitmapCallback() {
            @Override
            protected void onResult(int action, int x, int y) {
                // Face and body detection run in that order inside the pick callback; a -1 result
                // is only logged and the flow still reaches onDetectFinished.
                int faceIndex = activity.getDetectHelper().detect(getCurrentIndex(), action, PanelType.DetectType.FACE, normalBound);
                if (faceIndex == -1) {
                    Log.e(getClass().getSimpleName(), "detect error, id= " + faceIndex);
                }
                int bodyIndex = activity.getDetectHelper().detect(getCurrentIndex(), action, PanelType.DetectType.BODY, normalBound);
                if (bodyIndex == -1) {
                    Log.e(getClass().getSimpleName(), "detect error, id= " + bodyIndex);
                }
                ThreadUtils.runOnUi(() -> {
                    // The callback can arrive after the panel closed; it then leaves the loading
                    // view and UI alone.
                    if (isHidden()) {
                        return;
                    }
                    hideIdentifyLoading();
                    onDetectFinished(false);
                });
            }
        });
    }

    @Override
    protected void onShowOriginal() {
        setBodyDetectIndex(-1);
    }

    @Override
    protected void onCancel() {
        projectorLayoutManager.clear();
    }

    @Override
    protected int getViewStubId() {
        return R.id.stub_body_magic_panel;
    }

    @Override
    public int getEditType() {
        // The same 51 tags the FuncStep entries and filters the steps accepted by onUndo and
        // onRedo.
        return 51;
    }

    @Override
    public void onUndo(EditStep pre, EditStep data) {
        // When closed, the step is reverted only if the previous step belongs to this panel; when
        // open, projectorLayoutManager steps back and the list and bar are resynced from the
        // restored round.
        if (!isShowing()) {
            boolean isDragonEdit = pre != null && pre.editType == 51;
            if (isDragonEdit) {
                revertRoundStep((RoundStep<RoundBodyMagicInfo>) pre, (RoundStep) data);
            }
        } else {
            applyFuncStep(projectorLayoutManager.prev());
            updateUndoRedoState();
            refreshFilterList();
            refreshAdjustBar();
        }
    }

    @Override
    public void onRedo(EditStep data) {
        // A null step is also accepted; when closed, restoreRoundStep then returns without change.
        if (data == null || data.editType == 51) {
            if (!isShowing()) {
                restoreRoundStep((RoundStep<RoundBodyMagicInfo>) data);
            } else {
                applyFuncStep(projectorLayoutManager.next());
                updateUndoRedoState();
                refreshFilterList();
                refreshAdjustBar();
            }
        }
    }

    @Override
    protected void deleteEditRound(int roundId) {
        RoundPool.getInstance().deleteBodyMagicRound(roundId);
    }

    @Override
    protected EditRound<RoundBodyMagicInfo> createEditRound(int roundId) {
        // The new round is registered in RoundPool straight away, so findBodyMagicRound can locate
        // it by id.
        EditRound<RoundBodyMagicInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBodyMagicInfo(round.id);
        RoundPool.getInstance().addBodyMagicRound(round);
        return round;
    }

    @Override
    protected void showLoadingDialog(boolean show) {
        // The dialog is built lazily; hiding dismisses and nulls it, so the next show builds a new
        // one.
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog3(activity, getString(R.string.Loading), false);
        }
        if (show) {
            loadingDialog.showDialog();
        } else {
            LoadingDialog3 dialog = loadingDialog;
            if (dialog != null) {
                dialog.dismissDialog();
                loadingDialog = null;
            }
        }
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        // Returns null unless bodyFaceMap has an entry for the current index whose first value is
        // not positive; only then is the multi-body icon hidden and the base identify view shown.
        float[] value = PanelType.bodyFaceMap.get(getCurrentIndex());
        if (value != null && !(value[0] > 0)) {
            activity.hideMultiBodyIcon();
            return super.showIdentifyView();
        } else {
            return null;
        }
    }

    @Override
    protected void onDetectFinished(boolean identifyFailed) {
        // showMultiBodySelect runs first, only when the first bodyFaceMap value exceeds 1.
        applyDefaultIntensity();
        showIdentifyView();
        if (showFirstTip) {
            showFirstTip = false;
            ToastUtils.show(getString(R.string.body_magic_first_tip));
            // The first-use tip is dismissed after 2000 ms.
            ThreadUtils.runOnUiDelayed(ToastUtils::dismiss, 2000);
        }
    }

    @Override
    protected void onSelectBody(int selectRectIndex) {
        // Negative indices and re-selecting the current body are ignored.
        if (selectRectIndex >= 0 && EditStatus.selectedBody != selectRectIndex) {
            EditStatus.selectedBody = selectRectIndex;
            activity.getMultiBodySelectView().setSelectRect(selectRectIndex);
            BodyMagicBean bean = getCurrentBodyBean(false);
            RoundBodyMagicInfo info = getRoundInfo(false);
            if (bean == null) {
                if (info != null) {
                    // A body with no bean yet shows the "None" preset at half strength.
                    info.adjustProgress = 0.5f;
                    info.currentMagicName = "None";
                }
            } else {
                if (info != null) {
                    info.adjustProgress = bean.adjustProgress;
                    info.currentMagicName = bean.magicName;
                }
            }
            refreshFilterList();
            refreshAdjustBar();
            // Cleared before pushEditStep so the previous body's preset is not written into the
            // round info just loaded for the new body; afterwards it is set to the preset matching
            // that body's name.
            currentConfig = null;
            pushEditStep();
            currentConfig = info == null ? null : filterAdapter.getConfigByName(info.currentMagicName);
        }
    }

    @Override
    protected void onHide() {
        super.onHide();

        // Cleared before the editor check, so the list loses its selection even when the editor is
        // missing.
        filterAdapter.setSelectedPosition(-1);

        if (imageEditor == null) {
            return;
        }
        
        bodyImageView.setSelected(false);
        bodyImageView.setVisibility(View.INVISIBLE);
        setBodyDetectIndex(getRoundId());
        // The outline clear is queued on the render thread.
        imageEditor.runOnRenderThread(() -> imageEditor.getOutlineRender().clear());

        // Disarms the first-apply animation and drops any animation still on screen, releasing the
        // root touch intercept that playEnhanceAnimation set.
        pendingAnim = false;
        if (enhanceAnimView != null) {
            activity.rootView.setIntercept(false);
            enhanceAnimView.clearAnimation();
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }
    }

    @Override
    public com.weltetec.xt.panel.PanelInfo getPanelInfo() {
        return null;
    }

    /**
     * Selects and scrolls to the preset named in the current round; with no round, or before the
     * adapter exists, position 0 (or nothing) is used.
     */
    private void refreshFilterList() {
        if (filterAdapter == null) {
            return;
        }

        int targetPos = 0;
        EditRound<RoundBodyMagicInfo> round = getEditRound(false);
        if (round != null && round.editInfo != null) {
            String curMagicName = round.editInfo.currentMagicName;
            targetPos = filterAdapter.getPositionByName(curMagicName);
        }
        filterAdapter.setSelectedPosition(targetPos);
        RecyclerScrollHelper.scrollToPosition(rvFilter, targetPos, true);
    }

    /**
     * Tapping a preset applies it at the progress that preset last stored for the selected body,
     * then shows or hides the bar for it.
     */
    private final MagicFilterAdapter.FilterSelectListener onFilterSelected = (position, filterConfig) -> {
        currentConfig = filterConfig;
        applyMagicProgress(currentConfig.getCurTargetAdjustProgress(EditStatus.selectedBody));
        
        refreshAdjustBar();
    };

    /**
     * The bar is hidden when there is no round info or the stored preset is none or not in the
     * list; otherwise progress is adjustProgress times getMax(), e.g. 0.5 with a max of 100 gives
     * 50.
     */
    private void refreshAdjustBar() {
        RoundBodyMagicInfo info = getRoundInfo(false);
        if (info == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        
        BodyMagicConfigBean config = filterAdapter.getConfigByName(info.currentMagicName);

        if (config==null || config.isNoneBean()) {
            adjustSb.setVisibility(View.INVISIBLE);
        } else {
            adjustSb.setVisibility(View.VISIBLE);
            int progress = (int) (info.adjustProgress * adjustSb.getMax());
            adjustSb.setProgress(progress);
        }
    }

    private void updateUndoRedoState() {
        // Enables the activity's undo and redo buttons from the panel's own step history.
        activity.setUndoRedoEnabled(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
    }

    private void setBodyDetectIndex(int index) {
        if (imageEditor != null) {
            imageEditor.getBodyRender().setRoundId(index);
        }
    }

    /**
     * Shows the loading dialog, applies and renders the values, then records one history step. The
     * dismissal is queued on the render thread and then back on the UI thread, and is skipped if
     * the activity is finishing or destroyed; the pending enhance animation plays at that point.
     */
    private void applyMagicProgress(float progress) {
        showLoadingDialog(true);
        
        applyBodyMagic(currentConfig, progress);
        requestRender();
        pushEditStep();
        imageEditor.runOnRenderThread(() -> ThreadUtils.runOnUi(() -> {
            if (activity == null ||activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            showLoadingDialog(false);
            consumePendingAnim();
        }));
    }

    /**
     * Pairs progress positions -1, 0, 0.5 and 1 with v[0], 0, v[1] and v[2], so progress 0 is
     * pinned to zero intensity; BodyMagicValueBean.getV maps the progress onto these points. The
     * array needs at least three entries or indexing throws.
     */
    private float computeIntensity(float[] v, float progress) {
        BodyMagicValueBean vBean = new BodyMagicValueBean(
            new BodyMagicValueBean.VPBean(-1, v[0]),
            new BodyMagicValueBean.VPBean(0, 0f),
            new BodyMagicValueBean.VPBean(0.5f, v[1]),
            new BodyMagicValueBean.VPBean(1, v[2])
        );
        return vBean.getV(progress);
    }
    

    private void applyBodyMagic(BodyMagicConfigBean config, float progress) {
        // Creates the round and the selected body's bean when missing, so a preset can be applied
        // to a new body.
        BodyMagicBean currentBodyBean = getCurrentBodyBean(true);
        if (currentBodyBean == null) {
            return;
        }
        
        // A missing or none-type preset resets the bean instead of writing values.
        if (config == null || config.type == BodyMagicConfigBean.TYPE_NONE) {
            currentBodyBean.reset();
            return;
        }
        
        // Both callers pass currentConfig as config, so the per-body progress and name here match
        // the preset whose curves are read below.
        currentConfig.updateTargetAdjustProgress(EditStatus.selectedBody, progress);
        currentBodyBean.adjustProgress = progress;
        currentBodyBean.magicName = currentConfig.name;
        currentBodyBean.slimBodyMode = config.slimBodyMode;
        
        // Each region gets its intensity from its own three-value curve in the preset at the same
        // progress.
        currentBodyBean.slimBodyIntensity = computeIntensity(config.slimBody, progress);
        currentBodyBean.boobIntensity = computeIntensity(config.boob, progress);
        currentBodyBean.hipIntensity = computeIntensity(config.hip, progress);
        currentBodyBean.liftIntensity = computeIntensity(config.lift, progress);
        currentBodyBean.bellyIntensity = computeIntensity(config.belly, progress);
        currentBodyBean.longLegIntensity = computeIntensity(config.longLeg, progress);
        currentBodyBean.shrinkHeadIntensity = computeIntensity(config.shrinkHead, progress);
        currentBodyBean.longNeckIntensity = computeIntensity(config.longNeck, progress);
        currentBodyBean.slimLegIntensity = computeIntensity(config.slimLeg, progress);
        
        currentBodyBean.neckIntensity = computeIntensity(config.neck, progress);
        currentBodyBean.shoulderIntensity = computeIntensity(config.shoulder, progress);
        currentBodyBean.broadIntensity = computeIntensity(config.broad, progress);
        currentBodyBean.slimArmsIntensity = computeIntensity(config.slimArms, progress);
    }

    /**
     * Gathers the beans of every body-magic round in RoundPool, skipping rounds without info or
     * beans.
     */
    private List<BodyMagicBean> getAllBodyMagicBeans() {
        List<BodyMagicBean> result = new ArrayList<>();
        List<EditRound<RoundBodyMagicInfo>> roundList = RoundPool.getInstance().getBodyMagicRoundList();
        for (EditRound<RoundBodyMagicInfo> round : roundList) {
            if (round != null && round.editInfo != null && round.editInfo.bodyMagicBeans != null) {
                result.addAll(round.editInfo.bodyMagicBeans);
            }
        }
        return result;
    }

    /**
     * The result is applied on the UI thread and dropped if the panel was released during the
     * load.
     */
    private void loadMagicConfigs() {
        ThreadUtils.runBackground(() -> {
            List<BodyMagicConfigBean> bodyMagicConfigBeanList = MagicDataLoader.getInstance().getBodyMagicConfigs();
            ThreadUtils.runOnUi(() -> {
                if (isReleased()) {
                    return;
                }
                filterAdapter.setData(bodyMagicConfigBeanList);
                refreshFilterList();
            });
        });
    }

    /**
     * Reports one completion event when any bean exists, then one event per bean whose preset name
     * is not empty.
     */
    private void releaseMagicCache() {
        List<BodyMagicBean> bodyMagicBeans = getAllBodyMagicBeans();
        if (bodyMagicBeans.size() > 0) {
            EventReporter.bodyMagicDone();
            for (BodyMagicBean bean : bodyMagicBeans) {
                if (bean == null || TextUtils.isEmpty(bean.magicName)) {
                    continue;
                }
                EventReporter.bodyMagicItemDone(bean.magicName);
            }
        }
    }

    /**
     * With canCreateBean false this only reads and may return null; with true it creates the round
     * and a bean targeting EditStatus.selectedBody.
     */
    private BodyMagicBean getCurrentBodyBean(boolean canCreateBean) {
        RoundBodyMagicInfo roundBodyMagicInfo = getRoundInfo(canCreateBean);
        if (roundBodyMagicInfo == null) {
            return null;
        }
        BodyMagicBean currentBodyBean = roundBodyMagicInfo.findBodyMagicBean(EditStatus.selectedBody);
        if (currentBodyBean == null && canCreateBean){
            currentBodyBean = new BodyMagicBean();
            currentBodyBean.targetIndex = EditStatus.selectedBody;
            roundBodyMagicInfo.addBodyMagicBean(currentBodyBean);
        }
        return currentBodyBean;
    }

    private RoundBodyMagicInfo getRoundInfo(boolean canCreate) {
        EditRound<RoundBodyMagicInfo> round = getEditRound(canCreate);
        if (round == null) {
            return null;
        }
        return round.editInfo;
    }

    private void initViews() {
        initRecyclerView();
        adjustSb.setSeekBarListener(seekBarListener);
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvFilter.setLayoutManager(layoutManager);
        filterAdapter = new MagicFilterAdapter();
        filterAdapter.setSelectListener(onFilterSelected);
        rvFilter.setAdapter(filterAdapter);
        // Turning off change animations stops item cross-fades when the selected preset changes.
        SimpleItemAnimator itemAnimator = (DefaultItemAnimator) rvFilter.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
    }

    private void resetPanelState() {
       
    }

    // 面板打开后首次应用效果时播放一次增强动画
    private boolean pendingAnim = false;
    /**
     * Plays the animation at most once per arming; clearing the flag first keeps later applies
     * from replaying it.
     */
    private void consumePendingAnim() {
        if (!pendingAnim) {
            return;
        }
        pendingAnim = false;

        playEnhanceAnimation();
    }

    private void playEnhanceAnimation() {
        // Touches on the root view stay intercepted until the animation ends or the panel hides;
        // any earlier animation view is removed first.
        activity.rootView.setIntercept(true);
        if (enhanceAnimView != null) {
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }

        enhanceAnimView = new LottieAnimationView(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        enhanceAnimView.setAnimation("lottie/enhance/data.json");
        enhanceAnimView.setImageAssetsFolder("lottie/enhance/images");
        enhanceAnimView.setRepeatCount(0);

        activity.transformView.addView(enhanceAnimView, layoutParams);
        enhanceAnimView.p();
        enhanceAnimView.f(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After release the panel does not touch the activity views.
                if (isReleased()) {
                    return;
                }
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Restores the image saved in the target step, or the original image when none is saved. A
     * null current step clears every body-magic round; otherwise only the round that step held is
     * deleted.
     */
    private void revertRoundStep(RoundStep<RoundBodyMagicInfo> cur, RoundStep targetTypeEditStep) {
        if (targetTypeEditStep != null && targetTypeEditStep.roundImage != null) {
            RoundStep.RoundImage roundImage = targetTypeEditStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.getImageSource().restoreOriginal();
        }

        if (cur == null) {
            RoundPool.getInstance().clearBodyMagicRound();
            return;
        }

        if (cur.round != null) {
            RoundPool.getInstance().deleteBodyMagicRound(cur.round.id);
        }
    }

    /**
     * Re-adds an instanceCopy of the step's round to RoundPool and reloads the image saved with
     * the step.
     */
    private void restoreRoundStep(RoundStep<RoundBodyMagicInfo> targetTypeEditStep) {
        if (targetTypeEditStep == null) {
            return;
        }

        if (targetTypeEditStep.round != null) {
            RoundPool.getInstance().addBodyMagicRound(targetTypeEditStep.round.instanceCopy());
        }
        if (targetTypeEditStep.roundImage != null) {
            RoundStep.RoundImage roundImage = targetTypeEditStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * A step without a round deletes and clears this panel's round. With no current round the
     * step's round is re-added as a copy; with matching ids the current round's info is updated in
     * place; a round with a different id leaves rounds unchanged. A render is requested in every
     * case.
     */
    private void applyFuncStep(FuncStep<RoundBodyMagicInfo> funcStep) {
        if (funcStep != null && funcStep.round != null) {
            EditRound<RoundBodyMagicInfo> curRound = getEditRound(false);
            if (curRound == null) {
                addRoundCopy(funcStep.round);
            } else if (curRound.id == funcStep.round.id) {
                updateRound(funcStep.round);
            }
        } else {
            RoundPool.getInstance().deleteBodyMagicRound(getRoundId());
            clearCurrentRound();
        }
        requestRender();
    }

    private void addRoundCopy(EditRound<RoundBodyMagicInfo> syncRound) {
        EditRound<RoundBodyMagicInfo> targetRound = syncRound.instanceCopy();
        RoundPool.getInstance().addBodyMagicRound(targetRound);
        // The copy becomes the panel's current round only while the panel is open.
        if (isShowing()) {
            currentRound = targetRound;
        }
    }

    private void updateRound(EditRound<RoundBodyMagicInfo> syncRound) {
        EditRound<RoundBodyMagicInfo> targetRound = RoundPool.getInstance().findBodyMagicRound(syncRound.id);
        targetRound.editInfo.update(syncRound.editInfo);
    }

    private void pushEditStep() {
        // When a preset is active, the round info first takes that preset's name and the selected
        // body's stored progress, so the step records what the list and bar should show after
        // undo.
        EditRound<RoundBodyMagicInfo> round = RoundPool.getInstance().findBodyMagicRound(getRoundId());
        if (round != null && round.editInfo != null) {
            if (currentConfig != null) {
                round.editInfo.adjustProgress = currentConfig.getCurTargetAdjustProgress(EditStatus.selectedBody);
                round.editInfo.currentMagicName = currentConfig.name;
            }
        }
        // The instanceCopy result is stored rather than the live round; with no round the step
        // holds null, which applyFuncStep treats as deleting the round.
        EditRound<RoundBodyMagicInfo> round1 = round == null ? null : round.instanceCopy();
        FuncStep<RoundBodyMagicInfo> funcStep =
                new FuncStep<>(51, round1, 0);
        projectorLayoutManager.push(funcStep);
        updateUndoRedoState();
    }

    private void applyDefaultIntensity() {
        float[] defaultIntensity = PanelType.bodyFaceMap.get(getCurrentIndex());
        boolean autoFill = defaultIntensity != null && defaultIntensity[0] > 1;
        if (autoFill) {
            showMultiBodySelect(defaultIntensity, EditStatus.selectedBody);
        }
    }

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (currentConfig == null) {
                    return;
                }
                // Integer progress becomes a fraction of the bar's max, e.g. 40 of 100 gives 0.4.
                float adjustProgress = progress * 1.0f / seekBar.getMax();
                // Drags only update values and render; no history step is pushed until tracking
                // stops.
                applyBodyMagic(currentConfig, adjustProgress);
                requestRender();
            }
        }

        @Override
        public String formatText(AdjustBubbleSeekBar bubbleSeekBar, float progress) {
            return AdjustBubbleSeekBar.SeekBarListener.super.formatText(bubbleSeekBar, progress);
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTracking(true);
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            // Releasing the bar pushes exactly one history step for the whole drag through
            // applyMagicProgress.
            activity.setSeekBarTracking(false);
            float progress = seekBar.getProgress() * 1.0f / seekBar.getMax();
            applyMagicProgress(progress);
        }
    };
}
