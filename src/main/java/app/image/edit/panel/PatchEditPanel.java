/*
 * Drives an image patch tool. An on-screen PatchControlView holds a from point, a to point, a
 * radius, a feather and an opacity. The shared currentPatch mirrors those values and is handed to
 * the editor's patch filter as a pending patch for preview. Dragging the control or moving the
 * three seek bars updates currentPatch and refreshes the render. The apply button copies the
 * control's values into a new patch point on the current round in RoundPool and pushes a step onto
 * stepStack, and step events later replay stepStack while the panel is visible or rebuild
 * RoundPool from RoundStep data while it is hidden.
 */
package app.image.edit.panel;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPatchInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundRemoveInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.PatchControlView;

import app.billing.EventReporter;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.view.BubbleTextFormatter;
import app.edit.panel.RoundEditBase;
import app.ui.binding.FeatherPanelBinding;

import java.util.Iterator;

public class PatchEditPanel extends RoundEditBase<RoundPatchInfo> {
    /**
     * Created once by initApplyButton and added straight to the activity container, so it stays
     * attached while hidden. onShow and restoreVisibility only toggle its visibility, which means
     * onViewCreated must have run before either of them.
     */
    public TextView applyButton;
    /**
     * Stays null until the first initPatchControl call. Methods that test it for null are safe
     * before the panel is shown, while restorePatchState and the seek bar tracking callbacks
     * assume it already exists.
     */
    public PatchControlView patchControl;
    /**
     * The one pending patch shared with the patch filter through setPendingPatch. The drag
     * listener, the seek bars and applyPatchFromControl mutate it in place, and every later
     * setPendingPatch call passes this same instance.
     */
    public final RoundPatchInfo.PatchPoint currentPatch = new RoundPatchInfo.PatchPoint();
    public FeatherPanelBinding binding;

    public PatchEditPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.SEGMENT);
    }

    @Override
    public int getFuncType() {
        return FuncType.PATCH;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_patch_panel;
    }

    @Override
    public void onViewCreated() {
        binding = FeatherPanelBinding.bind(contentView);

        initApplyButton();
    }

    /**
     * The view is built only on the first call, but every call resets currentPatch to its defaults
     * and recentres it. Each later onShow therefore discards the previous size, feather, opacity
     * and position.
     */
    public final void initPatchControl() {
        if (patchControl == null) {
            int[] postRect = imageEditor.getPostPass().getViewportInfo();
            // The zoom controller has to be set up with the post pass viewport before the control
            // receives it as its transform helper.
            activity.getZoomController().setupImage(postRect[0], postRect[1], postRect[2], postRect[3]);
            patchControl = new PatchControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            patchControl.setTransformHelper(activity.getZoomController());
            activity.container.addView(patchControl, lp);
            patchControl.setOnDrawControlListener(patchControlListener);
        }

        // The starting position comes from the zoom controller's view size rather than the image,
        // so the source circle opens at the screen centre.
        float centerX = activity.zoomController.viewWidth / 2f;
        float centerY = activity.zoomController.viewHeight / 2f;

        currentPatch.radius = GeometryUtil.lerp(0.3f, RoundPatchInfo.RADIUS_MIN, RoundPatchInfo.RADIUS_MAX);
        currentPatch.blur = 0.7f;
        currentPatch.alpha = 1.f;
        currentPatch.setFromPoint(new PointF(centerX, centerY));
        // Offsetting both axes by 2 * RADIUS_MAX puts the target 2√2·RADIUS_MAX away from the
        // source along the diagonal.
        currentPatch.setToPoint(new PointF(centerX + 2.f * RoundPatchInfo.RADIUS_MAX, centerY + 2.f * RoundPatchInfo.RADIUS_MAX));

        patchControl.setRadius(currentPatch.radius);
        patchControl.setFeather(currentPatch.blur);
        patchControl.setOpacity(currentPatch.alpha);
        patchControl.setFrameFromPoint(currentPatch.fromPoint);
        patchControl.setFrameToPoint(currentPatch.toPoint);
        patchControl.invalidate();

        // The seek bars run from 0 to 100. Radius is mapped back through inverseLerp, while
        // feather and opacity scale directly, and the (int) cast truncates, so 0.705 would show as
        // 70.
        binding.sbRange.setProgress((int) (100 * GeometryUtil.inverseLerp(currentPatch.radius, RoundPatchInfo.RADIUS_MIN, RoundPatchInfo.RADIUS_MAX)));
        binding.sbFeather.setProgress((int) (100 * currentPatch.blur));
        binding.sbOpacity.setProgress((int) (100 * currentPatch.alpha));

        // The preview begins as soon as the control appears, before any drag.
        imageEditor.getPatchFilter().setPendingPatch(true, currentPatch);
    }

    /**
     * The view is created only once, but the listeners are reattached on every call. binding must
     * already be bound, which onViewCreated does immediately before calling this.
     */
    public final void initApplyButton() {
        if (applyButton == null) {
            applyButton = new TextView(activity);
            applyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            applyButton.setTextColor(Color.parseColor("#FFFFFF"));
            applyButton.setText(getString(R.string.patch_apply));
            applyButton.setGravity(Gravity.CENTER);
            applyButton.setPadding(ScreenUtils.dpToPx(15), 0, ScreenUtils.dpToPx(15), 0);
            applyButton.setBackgroundResource(R.drawable.xt_shape_bg_apply_btn_s);
            applyButton.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, ScreenUtils.dpToPx(30));
            lp.gravity = Gravity.CENTER;
            lp.setMarginStart(ScreenUtils.dpToPx(18));
            activity.container.addView(applyButton, lp);
        }

        applyButton.setOnClickListener(this::onApplyClicked);
        binding.sbFeather.setSeekBarListener(seekBarListener);
        binding.sbRange.setSeekBarListener(seekBarListener);
        binding.sbOpacity.setSeekBarListener(seekBarListener);
    }

    private void onApplyClicked(View view) {
        applyPatchFromControl();
    }

    /**
     * Does nothing unless the control exists and is visible, so a tap during a touch gesture (when
     * onTouch has hidden the control) is ignored.
     */
    public final void applyPatchFromControl() {
        if (patchControl != null && patchControl.getVisibility() == View.VISIBLE) {
            // The stored patch is built from the control's current getters rather than from
            // currentPatch, so it records exactly what is drawn on screen.
            RoundPatchInfo.PatchPoint patch = new RoundPatchInfo.PatchPoint();
            patch.radius = patchControl.getRadius();
            patch.blur = patchControl.getFeather();
            patch.alpha = patchControl.getOpacity();
            patch.setFromPoint(patchControl.getFrameFromPoint());
            patch.setToPoint(patchControl.getFrameToPoint());
            getCurrentRound(true).editInfo.addPatchPoint(patch);
            // The step is pushed after the point is added, so its round snapshot already contains
            // the new patch.
            pushPatchStep();

            // Move the target point 30 degrees around the source point, kept inside the image
            int[] texSize = imageEditor.getPostPass().getViewportInfo();
            float patchRadius = patchControl.getRadius();
            PointF p1 = patchControl.getFrameToPoint();
            PointF r = patchControl.getFrameFromPoint();
            Matrix m = new Matrix();
            m.postRotate(30, r.x, r.y);
            float[] pts = new float[]{p1.x, p1.y};
            m.mapPoints(pts);
            // Example for the clamp: with a radius of 50 and a third viewport entry of 1000, a
            // rotated x of 1020 becomes min(1020, 950) = 950, and an x of 20 becomes max(50, 20) =
            // 50. The y coordinate is bounded the same way by the fourth entry.
            p1.x = Math.max(patchRadius, Math.min(pts[0], texSize[2] - patchRadius));
            p1.y = Math.max(patchRadius, Math.min(pts[1], texSize[3] - patchRadius));
            currentPatch.setToPoint(p1);

            // Only the target moves, so the preview shows the next patch ready at the rotated
            // spot. Radius, feather and opacity in currentPatch are left unchanged.
            imageEditor.getPatchFilter().setPendingPatch(true, currentPatch);
            patchControl.setFrameToPoint(p1);
            patchControl.invalidate();

            onRefresh();
        }
    }

    public final void forwardPatchChange(boolean fromLeft, float[] dragPoint) {
        // Drop updates that come too quickly after the previous one
        if (!TapGuard.allowTick(41L) && fromLeft) {
            return;
        }
        // The magnifier is driven on the editor's thread and is enabled only while fromLeft is
        // true. It receives the drag point together with the current display matrix.
        imageEditor.postToThread(() -> {
            imageEditor.getMagnifier().setEnabled(fromLeft);
            imageEditor.getMagnifier().magnify(dragPoint, activity.zoomController.getDisplayMatrix(), null);
        });
    }

    @Override
    public void initEditView() {
        // A round index of -1 is also what onTouch sets on finger down, while showActiveRound and
        // finger up select the current edit id.
        imageEditor.getPatchFilter().setRoundIndex(-1);
    }

    public final void setPanelVisible(boolean visibility) {
        if (patchControl != null) {
            patchControl.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reports events only after the base save has run. Patched means some patch round has at least
     * one patch point, and removed means some remove round has an effect image path.
     */
    @Override
    public void onAfterSave() {
        super.onAfterSave();
        boolean patched = false;
        // Null rounds and rounds without editInfo are skipped. The loop stops at the first match
        // because only the boolean is needed.
        for (EditRound<RoundPatchInfo> round : RoundPool.getInstance().getPatchRoundList()) {
            if (round != null && round.editInfo != null) {
                if (!round.editInfo.patchPointList.isEmpty()) {
                    patched = true;
                    break;
                }
            }
        }
        boolean removed = false;
        for (EditRound<RoundRemoveInfo> round : RoundPool.getInstance().getRemoveRoundList()) {
            if (round != null && round.editInfo != null) {
                if (round.editInfo.getEffectImagePath() != null) {
                    removed = true;
                    break;
                }
            }
        }
        // When both are true, both reports are sent: the combined one and the patch-only one.
        if (patched || removed) {
            EventReporter.reportPatchOrRemoveSaved();
        }
        if (patched) {
            EventReporter.reportPatchSaved();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // 显示应用以及控制按钮
        applyButton.setVisibility(View.VISIBLE);

        initPatchControl();
        setPanelVisible(true);

        // A step is pushed on every show, so stepStack always starts with the state the round had
        // when the panel opened.
        pushPatchStep();

        showActiveRound();

        updateUndoRedoButtons();
    }

    @Override
    public void onReset() {
        if (patchControl != null) {
            patchControl.syncScreenPoints();
            patchControl.invalidate();
        }
    }

    /**
     * Pushes all five currentPatch values onto the control and the filter. The seek bar listener
     * calls it after each change, so it requires initPatchControl to have created the control.
     */
    public final void restorePatchState() {
        patchControl.setRadius(currentPatch.radius);
        patchControl.setFeather(currentPatch.blur);
        patchControl.setOpacity(currentPatch.alpha);
        patchControl.setFrameFromPoint(currentPatch.fromPoint);
        patchControl.setFrameToPoint(currentPatch.toPoint);
        patchControl.invalidate();
        imageEditor.getPatchFilter().setPendingPatch(true, currentPatch);

        onRefresh();
    }

    /**
     * The snapshot comes from instanceCopy of the pool round for this edit id, or is null if there
     * is none. applyFuncStep later treats a null round as deleting the round.
     */
    public final void pushPatchStep() {
        EditRound<RoundPatchInfo> oldRound = RoundPool.getInstance().findPatchRound(getEditId());
        if (oldRound != null) {
            oldRound = oldRound.instanceCopy();
        }
        FuncStep<RoundPatchInfo> step = new FuncStep<>(getFuncType(), oldRound, EditStatus.selectedFace);
        stepStack.push(step);
        updateUndoRedoButtons();
    }

    /**
     * editRound is reassigned only while the panel is visible. When hidden, only RoundPool
     * receives the copy.
     */
    public final void restorePatchRound(EditRound<RoundPatchInfo> oldRound) {
        EditRound<RoundPatchInfo> round = oldRound.instanceCopy();
        RoundPool.getInstance().addPatchRound(round);
        if (isViewVisible()) {
            editRound = round;
        }
    }

    /**
     * There are three cases. A missing step or round deletes the round for this edit id; no
     * current round restores one from the step; a matching id merges the step's info. A current
     * round with a different id is left untouched.
     */
    public final void applyFuncStep(FuncStep<RoundPatchInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deletePatchRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundPatchInfo> currRound = getCurrentRound(false);
            if (currRound == null) {
                restorePatchRound(step.round);
            } else if (currRound.id == step.round.id) {
                updateRoundInfo(step.round);
            }
        }
    }

    @Override
    public void onApply() {
        super.onApply();
        if (patchControl != null) {
            patchControl.syncScreenPoints();
            patchControl.invalidate();
        }
    }

    /**
     * Used when the panel is hidden. It puts a copy of the step's round back into the pool and
     * restarts identification on the step image path when one is present.
     */
    public final void restoreFromStep(RoundStep step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            EditRound<RoundPatchInfo> round = step.castEditRound();
            RoundPool.getInstance().addPatchRound(round.instanceCopy());
        }

        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * The image state follows newStep, while patch rounds are undone by oldStep. A null oldStep
     * clears every patch round, and an oldStep without a round leaves the pool as it is.
     */
    public final void restoreRoundStep(RoundStep oldStep, RoundStep newStep) {
        if (newStep == null || newStep.roundImage == null) {
            imageEditor.getPrePass().clearTexture();
        } else {
            startIdentify(newStep.roundImage.path);
        }

        if (oldStep == null) {
            RoundPool.getInstance().clearPatchRound();
        } else if (oldStep.round != null) {
            RoundPool.getInstance().deletePatchRound(oldStep.round.id);
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        super.onStepApplied(step);
        // A null step passes this check. When hidden, restoreFromStep returns early on null; when
        // visible, stepStack.next() decides what happens.
        if (step == null || step.editType == FuncType.PATCH) {
            if (!isViewVisible()) {
                restoreFromStep((RoundStep) step);
            } else {
                applyFuncStep(stepStack.next());
                updateUndoRedoButtons();
                onRefresh();
            }
        }
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        super.onStepReplaced(oldStep, newStep);
        // Mirrors onStepApplied, but walks stepStack backwards with prev() and, when hidden,
        // rebuilds from both steps.
        if (oldStep == null || oldStep.editType == FuncType.PATCH) {
            if (!isViewVisible()) {
                restoreRoundStep((RoundStep) oldStep, (RoundStep) newStep);
            } else {
                applyFuncStep(stepStack.prev());
                updateUndoRedoButtons();
                onRefresh();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Rendering is paused before the filter refresh is requested, and only then does the base
        // refresh run.
        imageEditor.pauseRender();
        imageEditor.getPatchFilter().requestRefresh();
        super.onRefresh();
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        // Steps without a round are ignored. Otherwise a copy goes into the pool and the filter is
        // asked to refresh, without pausing the render as onRefresh does.
        if (step.round != null) {
            EditRound<RoundPatchInfo> round = step.castEditRound();
            RoundPool.getInstance().addPatchRound(round.instanceCopy());
            imageEditor.getPatchFilter().requestRefresh();
        }
    }

    @Override
    public EditRound<RoundPatchInfo> createRound(int id) {
        // The new round is registered in RoundPool before it is returned, so it can be found by id
        // straight away.
        EditRound<RoundPatchInfo> round = new EditRound<>(id);
        round.editInfo = new RoundPatchInfo(round.id);
        RoundPool.getInstance().addPatchRound(round);
        return round;
    }

    public final void showActiveRound() {
        imageEditor.getPatchFilter().setRoundIndex(getEditId());
    }

    @Override
    public void onSelectRound(int oldId) {
        RoundPool.getInstance().deletePatchRound(oldId);
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (imageEditor == null) {
            return;
        }

        // On finger down the filter shows no round and the control is hidden. On finger up both
        // are restored, and other actions such as ACTION_MOVE change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getPatchFilter().setRoundIndex(-1);
            setPanelVisible(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getPatchFilter().setRoundIndex(getEditId());
            setPanelVisible(true);
        }
    }

    public final void updateUndoRedoButtons() {
        // The undo and redo buttons follow stepStack alone, which onEditStart and onEditFinish
        // empty.
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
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

        // Clearing the pending patch stops the preview. The refresh then redraws without it.
        imageEditor.getPatchFilter().setPendingPatch(false, null);
        onRefresh();
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        // This hides the panel's overlays and queues the filter and magnifier for release. The
        // active round is still selected, so saved patches stay visible.
        applyButton.setVisibility(View.GONE);
        showActiveRound();
        setPanelVisible(false);
        imageEditor.getPatchFilter().scheduleRelease();
        imageEditor.getMagnifier().scheduleRelease();
    }

    /**
     * Expects a round with step.id to already be in RoundPool. applyFuncStep only calls this after
     * confirming the current round has that id.
     */
    public final void updateRoundInfo(EditRound<RoundPatchInfo> step) {
        EditRound<RoundPatchInfo> round = RoundPool.getInstance().findPatchRound(step.id);
        round.editInfo.updatePatchInfo(step.editInfo);
    }

    public final PatchControlView.PatchDrawListener patchControlListener = new PatchControlView.PatchDrawListener() {
        @Override
        public void onStart() {
            // At drag start the magnifier is reset and the current pending patch is re-sent before
            // any movement.
            imageEditor.getMagnifier().requestReset();
            imageEditor.getPatchFilter().setPendingPatch(true, currentPatch);
        }

        @Override
        public void onDragging() {
            // Both points are copied on every drag event, since either circle may be the one that
            // moved.
            currentPatch.setFromPoint(patchControl.getFrameFromPoint());
            currentPatch.setToPoint(patchControl.getFrameToPoint());
            imageEditor.getPatchFilter().setPendingPatch(true, currentPatch);
            onRefresh();
        }

        @Override
        public void onPointChanged(boolean fromLeft, float[] dragPoint) {
            forwardPatchChange(fromLeft, dragPoint);
        }

        @Override
        public void onFinish() {
            currentPatch.setFromPoint(patchControl.getFrameFromPoint());
            currentPatch.setToPoint(patchControl.getFrameToPoint());
            imageEditor.getPatchFilter().setPendingPatch(true, currentPatch);
            onRefresh();
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls, such as those in initPatchControl, come through with
            // fromUser false and do not change currentPatch.
            if (fromUser) {
                if (seekBar == binding.sbRange) {
                    // Radius uses lerp between RADIUS_MIN and RADIUS_MAX, while feather and
                    // opacity are plain fractions, so progress 45 gives 0.45f.
                    currentPatch.radius = GeometryUtil.lerp(progress / 100f, RoundPatchInfo.RADIUS_MIN, RoundPatchInfo.RADIUS_MAX);
                } else if (seekBar == binding.sbFeather) {
                    currentPatch.blur = progress / 100f;
                } else if (seekBar == binding.sbOpacity) {
                    currentPatch.alpha = progress / 100f;
                }

                restorePatchState();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // The target circle is hidden while a slider is being dragged and shown again when the
            // drag stops.
            patchControl.setDrawToCircle(false);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            patchControl.setDrawToCircle(true);
            // The final progress is read again here whatever fromUser was, so the value is always
            // committed when tracking ends.
            if (seekBar == binding.sbRange) {
                currentPatch.radius = GeometryUtil.lerp(seekBar.getProgress() / 100f, RoundPatchInfo.RADIUS_MIN, RoundPatchInfo.RADIUS_MAX);
            } else if (seekBar == binding.sbFeather) {
                currentPatch.blur = seekBar.getProgress() / 100f;
            } else if (seekBar == binding.sbOpacity) {
                currentPatch.alpha = seekBar.getProgress() / 100f;
            }

            restorePatchState();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

}
