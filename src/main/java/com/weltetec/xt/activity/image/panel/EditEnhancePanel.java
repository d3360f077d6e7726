/*
 * Drives a single on/off switch that turns image enhancement on or off for the edit screen, and
 * records each change as an undoable step. Toggling writes the menu id and enhance flag into the
 * current round kept in the shared RoundPool. The first enable in a panel session also calls
 * imageEditor.runEnhance behind a progress dialog, then plays a Lottie overlay and a 1333 ms
 * renderer transition. In round mode, steps live in this panel's stepStack as FuncSteps; otherwise
 * RoundStep objects handed in by the activity are replayed. onPanelClose tears down the timer,
 * animator, overlay and renderer state and clears enhanceStarted, so the next session runs the
 * enhancement again.
 */
package com.weltetec.xt.activity.image.panel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.analytics.EditAnalytics;
import com.weltetec.xt.config.PanelConfig;
import com.weltetec.xt.dialog.ProgressDialog;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundEnhanceInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.utils.anim.EaseInterpolator;
import app.util.GeometryUtil;
import com.weltetec.xt.type.PanelType;
import app.util.ThreadUtils;

import java.util.List;

/**
 * 画质增强面板
 */
public class EditEnhancePanel extends BaseEditPanel<RoundEnhanceInfo> {

    @BindView(R.id.switchView)
    SwitchCompat switchView;
    @BindView(R.id.tvState)
    TextView tvState;

    /**
     * Set by enableEnhance and disableEnhance and returned by isEnhanceOn; it follows those calls,
     * not the switch itself.
     */
    private boolean enhanceOn;

    private LottieAnimationView lottieView;
    private ProgressDialog progressDialog;
    /**
     * Advances the dialog's progress while the enhancement runs; cancelled on every showProgress
     * call and on close.
     */
    private CountDownTimer progressTimer;
    /**
     * Kept in the range 0 to 99 by the timer tick, so the dialog never shows 100 on its own.
     */
    private int progressValue;
    private ValueAnimator progressAnimator;

    /**
     * True once runEnhance has been started in this panel session, so later enables only redraw;
     * onPanelClose clears it.
     */
    private boolean enhanceStarted;

    public EditEnhancePanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_enhance_panel;
    }

    @Override
    protected EditRound<RoundEnhanceInfo> createRound(int editRoundId) {
        EditRound<RoundEnhanceInfo> editRound = new EditRound<>(editRoundId);
        editRound.editInfo = new RoundEnhanceInfo(editRound.id);
        RoundPool.getInstance().addEnhanceRound(editRound);
        return editRound;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteEnhanceRound(roundId);
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        bindSwitch();
    }

    @Override
    public void onPanelReady() {
        super.onPanelReady();
        // Usage is reported only when the panel is active and the pool holds at least one enhance
        // round; a null list and an empty list both count as unused.
        if (!isActive()) {
            return;
        }
        List<EditRound<RoundEnhanceInfo>> editRounds = RoundPool.getInstance().getEnhanceRoundList();
        if (editRounds == null || editRounds.isEmpty()) {
            return;
        }
        EditAnalytics.reportEnhanceUsed();
    }

    @Override
    public void onPanelEnter() {
        if (!isActive()) {
            return;
        }
        refreshView();
    }

    @Override
    protected void onPanelReset() {
        super.onPanelReset();
        activity.clUndoAra.setVisibility(View.INVISIBLE);
        applyCurrentRound();
        updateUndoRedo();
        updateSwitchState();
        disableEnhance();
        // 推状态
        pushEnhanceStep();
    }

    private void bindSwitch() {
        // Runs for user taps and for programmatic setChecked alike; isSwitchLocked lets callers
        // suppress it. Every accepted change updates the label and pushes exactly one FuncStep.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isSwitchLocked()) {
                return;
            }

            if (isChecked) {
                enableEnhance();
            } else {
                disableEnhance();
            }

            updateSwitchState();
            pushEnhanceStep();
        });
        updateSwitchState();
    }

    private float easeProgress(float x) {
        // Feeds animator progress x in [0, 1] through a fixed ease curve and inverts it, so the
        // renderer receives 1 - ease(x), running from 1 - ease(0) to 1 - ease(1).
        return 1 - EaseInterpolator.ease(0.7f, 0.5f, 0.3f, 1, x);
    }

    private void enableEnhance() {
        // Marks the current round as enhanced with menu id 4401. Only the first enable after the
        // panel opens starts the enhancement job; a later off-then-on only redraws.
        EditRound<RoundEnhanceInfo> editRound = getCurrentRound(true);

        editRound.editInfo.menuId = 4401;
        editRound.editInfo.enhance = true;
        enhanceOn = true;

        if (enhanceStarted) {
            invalidateView();
            refreshView();
        } else {
            enhanceStarted = true;
            startEnhance();
        }
    }

    private void disableEnhance() {
        // Writes the off state, menu id 4400, into the current round and redraws; it does not stop
        // an enhancement job that is already running.
        EditRound<RoundEnhanceInfo> editRound = getCurrentRound(true);

        editRound.editInfo.menuId = 4400;
        editRound.editInfo.enhance = false;
        enhanceOn = false;

        invalidateView();
        refreshView();
    }

    // 执行画质增强
    private void startEnhance() {
        if (imageEditor == null) {
            return;
        }

        // The dialog and its timer start before runEnhance, so progress is ticking while the job
        // works.
        showProgress(true);

        invalidateView();

        // The completion goes through ThreadUtils.run. It does nothing if the panel was destroyed
        // while the enhancement ran.
        imageEditor.runEnhance(() -> ThreadUtils.run(() -> {
            if (isDestroyed()) {
                return;
            }
            showProgress(false);
            refreshView();
            playEnhanceAnim();
        }));
    }

    private void pushEnhanceStep() {
        // Records a FuncStep under id 52, the same id getMenuId returns, holding the result of
        // instanceCopy rather than the pooled round itself. If the pool has no round for the
        // current id, the step holds null, which restoreRound treats as "remove the round".
        EditRound<RoundEnhanceInfo> curRound = RoundPool.getInstance().findEnhanceRound(getCurrentRoundId());

        EditRound<RoundEnhanceInfo> roundCopy = null;
        if (curRound != null) {
            roundCopy = curRound.instanceCopy();
        }

        FuncStep<RoundEnhanceInfo> step = new FuncStep<>(52, roundCopy, 0);
        stepStack.push(step);
        updateUndoRedo();
    }

    @Override
    public void onPanelShow() {
        super.onPanelShow();
    }

    protected void showProgress(boolean show) {
        // Cancelling any earlier timer first means repeated calls never leave two timers updating
        // the dialog.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // The dialog is created lazily and discarded on hide, so every show after a hide builds a
        // new one.
        if (show && progressDialog == null) {
            progressDialog = new ProgressDialog(activity, getString(R.string.enhance_content));
        }
        if (show) {
            progressDialog.show();
            progressValue = 0;
            // A duration of Integer.MAX_VALUE ms makes this an open-ended ticker. Each 70 ms tick
            // adds 1, capped at 99, so the bar reaches 99 after about 99 × 70 = 6930 ms and stays
            // there until showProgress(false).
            progressTimer = new CountDownTimer(Integer.MAX_VALUE, 70) {
                @Override
                public void onTick(long l) {
                    progressValue = Math.min(++progressValue, 99);
                    progressDialog.setProgress(progressValue);
                }

                @Override
                public void onFinish() {
                }
            };
            progressTimer.start();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 播放画质增强动画
     */
    private void playEnhanceAnim() {
        // The overlay and the renderer transition start together.
        showLottieAnim();
        runProgressAnim();
    }

    /**
     * 驱动渲染器的过渡进度
     */
    private void runProgressAnim() {
        // The renderer stays in animating mode until the update listener sees progress 1;
        // onPanelClose also clears it in case the animator is cancelled first.
        imageEditor.getRenderer().setAnimating(true);

        // Runs from 0 to 1 over 1333 ms; every frame is eased, passed to the renderer and redrawn.
        progressAnimator = ObjectAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(1333L);
        progressAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            if (GeometryUtil.isEqual(progress, 1F)) {
                imageEditor.getRenderer().setAnimating(false);
            }
            progress = easeProgress(progress);
            imageEditor.getRenderer().setAnimProgress(progress);
            invalidateView();
        });
        progressAnimator.start();
    }

    /**
     * 显示lottie动画
     */
    private void showLottieAnim() {
        // Paired with setIntercept(false) in the end callback below, for the whole length of the
        // overlay.
        activity.rootView.setIntercept(true);

        // The previous overlay is removed first, so replays do not stack views in transformView.
        if (lottieView != null) {
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }

        lottieView = new LottieAnimationView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lottieView.setAnimation("lottie/enhance/data.json");
        lottieView.setImageAssetsFolder("lottie/enhance/images");
        lottieView.setRepeatCount(0);
        activity.transformView.addView(lottieView, params);
        lottieView.p();
        lottieView.f(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After destroy the activity's views are left alone.
                if (isDestroyed()) {
                    return;
                }
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * onPanelReset, onPanelClose and onTouchAction's release all use this to put the renderer back
     * on the current round id.
     */
    private void applyCurrentRound() {
        imageEditor.getRenderer().setRoundId(getCurrentRoundId());
    }

    private void refreshView() {
    }

    @Override
    public void onStepUndo(EditStep editStep, EditStep prevStep) {
        // In round mode the panel walks its own stepStack and ignores the arguments. Otherwise it
        // undoes the activity-supplied RoundStep pair and does nothing when editStep is null.
        if (isRoundMode()) {
            FuncStep<RoundEnhanceInfo> step = stepStack.prev();
            restoreRound(step);

            updateUndoRedo();

            refreshView();
            invalidateView();
        } else {
            if (editStep == null) {
                return;
            }
            undoEnhanceStep((RoundStep<RoundEnhanceInfo>) editStep, (RoundStep<RoundEnhanceInfo>) prevStep);
            refreshView();
        }
    }

    @Override
    public void onStepRedo(EditStep editStep) {
        // Mirrors onStepUndo: round mode re-applies the next FuncStep, while other modes add the
        // given round back to the pool and apply its image.
        if (isRoundMode()) {
            FuncStep<RoundEnhanceInfo> step = stepStack.next();
            restoreRound(step);

            updateUndoRedo();

            refreshView();
            invalidateView();
        } else {
            applyRoundStep((RoundStep<RoundEnhanceInfo>) editStep);
            refreshView();
        }
    }

    private void saveRoundCopy(EditRound<RoundEnhanceInfo> newRound) {
        // The copy always goes into the pool, but it becomes currentRound only in round mode.
        EditRound<RoundEnhanceInfo> roundCopy = newRound.instanceCopy();
        RoundPool.getInstance().addEnhanceRound(roundCopy);
        if (isRoundMode()) {
            currentRound = roundCopy;
        }
    }

    private void restoreRound(FuncStep<RoundEnhanceInfo> step) {
        // A null step, or a step with no round, removes the current round and reloads it.
        // Otherwise a missing current round gets the step's round re-added, a matching id gets
        // only menuId and enhance copied back, and a different id changes nothing.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteEnhanceRound(getCurrentRoundId());
            reloadRound();
            return;
        }

        EditRound<RoundEnhanceInfo> curRound = getCurrentRound(false);
        if (curRound == null) {
            saveRoundCopy(step.round);
        } else if (curRound.id == step.round.id) {
            copyRoundInfo(step.round);
        }
    }

    private void applyRoundStep(RoundStep<RoundEnhanceInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addEnhanceRound(step.round.instanceCopy());
        }

        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            applyRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void copyRoundInfo(EditRound<RoundEnhanceInfo> round) {
        // Expects the pool to hold a round with this id; restoreRound calls it only after
        // getCurrentRound returned a round with the same id.
        EditRound<RoundEnhanceInfo> roundLocal = RoundPool.getInstance().findEnhanceRound(round.id);
        roundLocal.editInfo.menuId = round.editInfo.menuId;
        roundLocal.editInfo.enhance = round.editInfo.enhance;
    }

    @Override
    public int getMenuId() {
        return 52;
    }

    @Override
    public PanelConfig getPanelConfig() {
        return null;
    }

    private void updateSwitchState() {
        // Label text and selected state follow the switch itself, not enhanceOn.
        if (switchView.isChecked()) {
            tvState.setSelected(true);
            tvState.setText(getString(R.string.panel_enhance_on));
        } else {
            tvState.setSelected(false);
            tvState.setText(getString(R.string.panel_enhance_off));
        }
    }

    private void undoEnhanceStep(RoundStep<RoundEnhanceInfo> curStep, RoundStep<RoundEnhanceInfo> prevStep) {
        // The image returns to the previous step's saved image, or is reloaded when there is none.
        // Then a null current step clears every enhance round; otherwise only that step's round is
        // deleted. For example, undoing with prevStep null reloads the image and removes curStep's
        // round.
        RoundStep.RoundImage roundImage;
        if (prevStep != null && (roundImage = prevStep.roundImage) != null) {
            applyRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.reloadImage();
        }

        if (curStep == null) {
            RoundPool.getInstance().clearEnhanceRound();
            return;
        }

        if (curStep.round != null) {
            RoundPool.getInstance().deleteEnhanceRound(curStep.round.id);
        }
    }

    @Override
    protected void onClearSteps() {
        stepStack.clear();
        refreshView();
    }

    @Override
    protected void onClearStepsAlt() {
        stepStack.clear();
        refreshView();
    }

    @Override
    public void onTouchAction(MotionEvent motionEvent) {
        if (imageEditor == null) {
            return;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getRenderer().setRoundId(-1);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getRenderer().setRoundId(getCurrentRoundId());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while isBackBlocked returns true.
        if (isBackBlocked()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void resetEffect() {
        if (imageEditor != null) {
            imageEditor.getRenderer().setEffectIndex(-1);
        }
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
    }

    @Override
    protected void onPanelClose() {
        // setChecked(false) fires the switch listener when the switch was on and not locked, so
        // disableEnhance and one more step run before the teardown below.
        super.onPanelClose();
        activity.clUndoAra.setVisibility(View.VISIBLE);
        switchView.setChecked(false);

        applyCurrentRound();
        // Cleared directly because the animator may be cancelled below before its listener sees
        // progress 1.
        imageEditor.getRenderer().setAnimating(false);
        resetEditView();

        // The next opening will run runEnhance again on its first enable.
        enhanceStarted = false;

        if (lottieView != null) {
            lottieView.clearAnimation();
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }

        // Only a running animator is cancelled and nulled; a finished one stays referenced until
        // runProgressAnim replaces it.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
            progressAnimator = null;
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void resetEditView() {
        if (imageEditor != null) {
            imageEditor.getRenderer().reset();
        }
    }

    @Override
    public boolean isEnhanceOn() {
        return enhanceOn;
    }

}
