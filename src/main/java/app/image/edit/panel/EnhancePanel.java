/*
 * Drives the enhance panel. A single switch turns enhancement on or off for the current round,
 * storing the choice in the round's info in the shared round pool and pushing an undo step for
 * each toggle. The first time enhancement is switched on after the panel opens, a loading dialog
 * with a timer-driven progress count is shown while a task is posted to the editor's thread. Once
 * that task has run and control is back on the main thread, the dialog closes and a 1333 ms
 * animation drives the enhance filter's intensity. Undo and redo copy pooled rounds as the other
 * round panels do, and restoreVisibility tears down the switch, overlay, animator and timer.
 */
package app.image.edit.panel;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundEnhanceInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;

import app.billing.EventReporter;
import app.beauty.menu.EditOverlay;
import app.dialog.LoadingDialog2;
import app.edit.panel.RoundEditBase;
import app.face.contour.FloatGeometry;
import gl.effect.shader.BezierCurve;
import app.ui.binding.SwitchItemBinding;
import app.util.ThreadUtils;

import java.util.List;

public class EnhancePanel extends RoundEditBase<RoundEnhanceInfo> {

    public SwitchCompat enhanceSwitch;
    public TextView enhanceLabel;

    /**
     * Returned by isPreviewing.
     */
    public boolean enhanceEnabled;
    /**
     * Set by the first enable after opening and cleared in restoreVisibility. It decides whether
     * enabling shows the loading sequence or only redraws.
     */
    public boolean enhanceActivated;

    public LoadingDialog2 loadingDialog;
    public ValueAnimator animator;
    public CountDownTimer progressTimer;
    /**
     * Count shown in the loading dialog, from 0 up to at most 99.
     */
    public int progress;

    public SwitchItemBinding enhanceBinding;

    public EnhancePanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FuncType.ENHANCE;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_enhance_panel;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();

        enhanceBinding = SwitchItemBinding.bind(contentView);
        enhanceSwitch = enhanceBinding.switchView;
        enhanceLabel = enhanceBinding.tvState;

        // Binding the listener here means switch changes made later, including the reset in
        // restoreVisibility, go through onEnhanceToggled.
        bindEnhanceSwitch();
    }

    @Override
    public void onShow() {
        super.onShow();

        // Face markers are hidden while this panel is open and shown again in restoreVisibility.
        activity.faceView.setVisibility(View.INVISIBLE);
        syncEnhanceState();
        updateUndoRedoButtons();
        updateEnhanceLabel();
        // Opening writes the off state into the round without touching the switch, and the step
        // pushed next records that state as the baseline for undo.
        disableEnhance();
        pushEnhanceStep();
    }

    @Override
    public void onEditChanged() {
        if (isViewInflated()) {
            onEnhanceChanged();
        }
    }

    public final void bindEnhanceSwitch() {
        enhanceSwitch.setOnCheckedChangeListener(this::onEnhanceToggled);
        updateEnhanceLabel();
    }

    private void onEnhanceToggled(CompoundButton button, boolean isChecked) {
        // When the base class reports the panel inactive, the toggle is ignored: no state change,
        // label update or step.
        if (isInactive()) {
            return;
        }

        if (isChecked) {
            enableEnhance();
        } else {
            disableEnhance();
        }

        updateEnhanceLabel();
        pushEnhanceStep();
    }

    public final void enableEnhance() {
        RoundEnhanceInfo info = getCurrentRound(true).editInfo;
        // 4401 goes with the on state and 4400 with the off state in disableEnhance;
        // updateEnhanceRound copies both fields when undoing.
        info.menuId = 4401;
        info.enhance = true;

        // The first activation shows the loading dialog and the reveal animation
        if (enhanceActivated) {
            requestRender();
            onEnhanceChanged();
        } else {
            enhanceActivated = true;
            startEnhanceLoading();
        }
    }

    public final void disableEnhance() {
        RoundEnhanceInfo info = getCurrentRound(true).editInfo;
        info.menuId = 4400;
        info.enhance = false;
        requestRender();
        onEnhanceChanged();
    }

    public final void startEnhanceLoading() {
        if (imageEditor == null) {
            return;
        }

        showEnhanceDialog(true);
        requestRender();
        // The task goes to the editor's thread and then hops back to the main thread, so the
        // dialog stays up until the editor thread reaches this task.
        imageEditor.postToThread(this::postEnhanceUpdate);
    }

    private void postEnhanceUpdate() {
        ThreadUtils.runOnMain(this::onDelayedUpdate);
    }

    private void onDelayedUpdate() {
        // The dialog is dismissed even when the activity can no longer be used, so it does not
        // outlive it.
        if (isActivityInvalid()) {
            showEnhanceDialog(false);
            return;
        }

        showEnhanceDialog(false);
        onEnhanceChanged();
        applyEnhanceEffect();
    }

    public final void applyEnhanceEffect() {
        setScreenAwake();
        startEnhanceAnimation();
    }

    public final void startEnhanceAnimation() {
        // The filter is enabled before the animator starts, and onAnimationUpdate disables it
        // again at the end.
        imageEditor.getEnhanceFilter().setEnhanceEnabled(true);

        animator = ObjectAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1333L);
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    public final float easeProgress(float progress) {
        // The animator's 0 to 1 progress is eased by a cubic Bezier and subtracted from 1, so
        // where the curve rises the intensity sent to the filter falls.
        return 1.0f - BezierCurve.bezierYAtX(0.7f, 0.5f, 0.3f, 1.0f, progress);
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        float progress = (float) animation.getAnimatedValue();

        // A tolerance compare catches the last frame, whose float value may not be exactly 1.
        if (FloatGeometry.nearlyEqual(progress, 1.0f)) {
            imageEditor.getEnhanceFilter().setEnhanceEnabled(false);
        }

        float adjustedProgress = easeProgress(progress);
        imageEditor.getEnhanceFilter().setEnhanceIntensity(adjustedProgress);
        requestRender();
    }

    public final void onEnhanceChanged() {
    }

    public final void setScreenAwake() {
        EditOverlay.showOverlay(activity);
    }

    public final void updateEnhanceLabel() {
        if (enhanceSwitch.isChecked()) {
            enhanceLabel.setSelected(true);
            enhanceLabel.setText(getString(R.string.panel_enhance_on));
        } else {
            enhanceLabel.setSelected(false);
            enhanceLabel.setText(getString(R.string.panel_enhance_off));
        }
    }

    /**
     * Any running timer is cancelled first, so at most one ticks at a time. The dialog is created
     * lazily on show and dropped on hide, so the next show builds a new one.
     */
    public void showEnhanceDialog(boolean show) {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog2(activity, getString(R.string.enhance_content));
        }

        if (show) {
            loadingDialog.show();
            progress = 0;
            // Fake progress that creeps up to 99 until the dialog is dismissed
            progressTimer = (CountDownTimer) new CountDownTimer(Integer.MAX_VALUE, 70) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks every 70 ms over a near-endless duration. After 7 ticks (about 490 ms)
                    // the dialog shows 7, and the count stops at 99 after about 6.9 s.
                    progress = Math.min(++progress, 99);
                    loadingDialog.setProgress(progress);
                }

                @Override
                public void onFinish() {
                }
            };
            progressTimer.start();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // While hidden, only enhance steps (or a null step) are replayed into the pool.
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.ENHANCE) {
                undoEnhanceStep((RoundStep<RoundEnhanceInfo>) step);
                onEnhanceChanged();
            }
        } else {
            // Visible branch: the panel's own stack moves forward and its step is written into the
            // current round.
            applyEnhanceStep(stepStack.next());
            updateUndoRedoButtons();
            onEnhanceChanged();
            requestRender();
        }
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // While hidden, a null old step or one of another edit type is ignored. While visible, the
        // panel's own stacker moves back.
        if (!isViewVisible()) {
            if (oldStep != null && oldStep.editType == FuncType.ENHANCE) {
                restoreEnhanceStep((RoundStep<RoundEnhanceInfo>) oldStep, (RoundStep) newStep);
                onEnhanceChanged();
            }
        } else {
            applyEnhanceStep(stepStack.prev());
            updateUndoRedoButtons();
            onEnhanceChanged();
            requestRender();
        }
    }

    @Override
    public void onBeforeSave() {
        super.onBeforeSave();
    }

    @Override
    public void onAfterSave() {
        super.onAfterSave();

        if (!isViewInflated()) {
            return;
        }

        // Reports when the pool holds any enhance round at all, including rounds switched off.
        List<EditRound<RoundEnhanceInfo>> rounds = RoundPool.getInstance().getEnhanceRoundList();
        if (rounds != null && !rounds.isEmpty()) {
            EventReporter.reportEnhanceUsed();
        }
    }

    @Override
    public EditRound<RoundEnhanceInfo> createRound(int editId) {
        EditRound<RoundEnhanceInfo> round = new EditRound(editId);
        round.editInfo = new RoundEnhanceInfo(round.id);
        // Registered in the pool at once so pushEnhanceStep can find it by edit id.
        RoundPool.getInstance().addEnhanceRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int editId) {
        // Deletes the pooled enhance round for this edit id.
        RoundPool.getInstance().deleteEnhanceRound(editId);
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Sets the filter's round index to -1 without waiting, the same value onTouch sends on
            // press.
            imageEditor.getEnhanceFilter().setRoundIndexAsync(-1);
        }
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();

        activity.faceView.setVisibility(View.VISIBLE);
        // Unchecking the switch fires onEnhanceToggled unless the panel already reports itself
        // inactive.
        enhanceSwitch.setChecked(false);
        syncEnhanceState();
        imageEditor.getEnhanceFilter().setEnhanceEnabled(false);
        clearEnhanceSelection();
        enhanceActivated = false;
        EditOverlay.removeOverlay(activity);

        // The animator and timer are stopped here so neither keeps driving the filter or dialog
        // after the panel closes.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public final void clearEnhanceSelection() {
        if (imageEditor != null) {
            imageEditor.getEnhanceFilter().scheduleRelease();
        }
    }

    @Override
    public void onEditStart() {
        // History is cleared at the start and end of each edit so steps never carry over.
        stepStack.clear();
        onEnhanceChanged();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        onEnhanceChanged();
    }

    @Override
    public boolean isPreviewing() {
        return enhanceEnabled;
    }

    @Override
    public void onRefresh() {
        // Refresh is skipped while identification is still running.
        if (isIdentifyRunning()) {
            return;
        }

        super.onRefresh();
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }

        // Drop the edited round while pressed and bring it back on release
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getEnhanceFilter().setRoundIndexAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getEnhanceFilter().resetAndSetRoundIndexAsync(getEditId());
        }
    }

    @Override
    public void onGestureStart() {
        super.onGestureStart();
    }

    public final void syncEnhanceState() {
        // Uses imageEditor without a null check, so it needs the editor to exist.
        imageEditor.getEnhanceFilter().resetAndSetRoundIndexAsync(getEditId());
    }

    /**
     * Unlike the curve panel, this pushes even while hidden. A null pooled round is recorded as
     * null, which applyEnhanceStep treats as removing the round.
     */
    public final void pushEnhanceStep() {
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundEnhanceInfo> existingRound = pool.findEnhanceRound(getEditId());
        EditRound<RoundEnhanceInfo> roundCopy = (existingRound == null) ? null : existingRound.instanceCopy();

        FuncStep<RoundEnhanceInfo> step = new FuncStep<>(FuncType.ENHANCE, roundCopy, 0);

        stepStack.push(step);
        updateUndoRedoButtons();
    }

    /**
     * Copies only the on/off state into the pooled round with the same id, which must already
     * exist.
     */
    public final void updateEnhanceRound(EditRound<RoundEnhanceInfo> srcRound) {
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundEnhanceInfo> destRound = pool.findEnhanceRound(((EditRound) srcRound).id);
        destRound.editInfo.menuId = srcRound.editInfo.menuId;
        destRound.editInfo.enhance = srcRound.editInfo.enhance;
    }

    public final void addRoundCopy(EditRound<RoundEnhanceInfo> round) {
        EditRound<RoundEnhanceInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addEnhanceRound(roundCopy);
        if (isViewVisible()) {
            editRound = roundCopy;
        }
    }

    public final void applyEnhanceStep(FuncStep<RoundEnhanceInfo> step) {
        // A step without a round removes the pooled round and clears the current one. Rendering is
        // left to the callers, which request it after this returns.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteEnhanceRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundEnhanceInfo> currentRound = getCurrentRound(false);

            if (currentRound == null) {
                addRoundCopy(step.round);
            } else if (currentRound.id == step.round.id) {
                updateEnhanceRound(step.round);
            }
        }
    }

    /**
     * Puts a copy of the step's round back into the pool and, when the step carries an image,
     * restarts identification on its path.
     */
    public final void undoEnhanceStep(RoundStep<RoundEnhanceInfo> step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().addEnhanceRound(step.round.instanceCopy());
        }

        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    public final void restoreEnhanceStep(RoundStep<RoundEnhanceInfo> oldStep, RoundStep newStep) {
        // A null old step clears every enhance round; otherwise only that step's round id is
        // removed.
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (oldStep == null) {
            RoundPool.getInstance().clearEnhanceRound();
            return;
        }

        if (oldStep.round != null) {
            RoundPool.getInstance().deleteEnhanceRound(oldStep.round.id);
        }
    }

    public final void updateUndoRedoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

}
