/*
 * Runs the curve tone panel. It places a square curve editor over the image container and a reset
 * tab in the top bar, and keeps the curve values of the current round in the shared round pool in
 * step with the editor and the renderer. Drags on the curve view write points into the round's
 * info and request renders, and lifting the finger pushes one undo step. Each pushed step holds a
 * copy of the pooled round, so undo and redo copy values back through applyCurveStep rather than
 * sharing the live object. While the panel is hidden, curve steps from the wider history are
 * written straight into the pool.
 */
package app.image.edit.panel;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCurveToneInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.CurveView;

import app.billing.EventReporter;
import app.edit.panel.RoundEditBase;
import app.ui.binding.RgbPanelBinding;
import app.util.FontManager;
import app.util.ScreenUtils;

import java.util.List;

public class CurveTonePanel extends RoundEditBase<RoundCurveToneInfo> {

    /**
     * Created once in buildPanelViews and null before then, so every other use checks it first.
     */
    public CurveView curveView;
    /**
     * Reset tab added to the activity's top bar. updateTabVisibility switches it between visible
     * and invisible, and restoreVisibility removes it from layout.
     */
    public LinearLayout toneLayout;
    /**
     * Set in onViewCreated. The channel tab handlers and updateChannelButtons read it without a
     * null check, so they need that call to have run.
     */
    public RgbPanelBinding binding;

    public CurveTonePanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FuncType.CURVE_TONE;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_curve_tone_panel;
    }

    @Override
    public Tutorials getTutorial() {
        // This panel has no tutorial.
        return null;
    }

    @Override
    public void onViewCreated() {
        // The binding must exist before the four click listeners and typefaces are set, and
        // buildPanelViews runs last so the panel's own views are added after the bound layout.
        binding = RgbPanelBinding.bind(contentView);

        binding.cvRgbContainer.setOnClickListener(this::onColorTabClick);
        binding.cvRContainer.setOnClickListener(this::onColorTabClick);
        binding.cvGContainer.setOnClickListener(this::onColorTabClick);
        binding.cvBContainer.setOnClickListener(this::onColorTabClick);

        binding.tvRgbTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
        binding.tvRTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
        binding.tvGTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
        binding.tvBTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());

        buildPanelViews();
    }

    @Override
    public void onShow() {
        // The order matters. The filter is pointed at the current edit id, and then a baseline
        // step records the round as it was on opening, so the first undo can return to it. Only
        // then is the curve shown and loaded from the round.
        super.onShow();

        syncPanelState();
        pushCurveStep(stepStack);
        setCurveVisible(true);
        refreshCurveView();
        updateUndoRedoButtons();
        updateTabVisibility();
    }

    public final void refreshCurveView() {
        // Passing true asks the base class to create a round if none is current, so opening the
        // panel gives the curve view something to edit.
        RoundCurveToneInfo info = getCurveInfo(true);
        if (curveView != null) {
            curveView.setCurveValue(info.curveValueForEdit);
        }

        updateChannelButtons(info.curveValueForEdit.getColorType());
        updateTabVisibility();
    }

    public final void updateTabVisibility() {
        // Passing false keeps this check from creating a round; a missing round counts as
        // unchanged.
        RoundCurveToneInfo info = getCurveInfo(false);
        boolean hasChanged = info != null && info.isCurveAdjustUsed();

        // The reset tab replaces the hint once the curve has been adjusted
        if (toneLayout != null) {
            toneLayout.setVisibility(hasChanged ? View.VISIBLE : View.INVISIBLE);
        }

        // The activity title is always the opposite of the reset tab, so exactly one of them
        // shows.
        activity.titleView.setVisibility(hasChanged ? View.INVISIBLE : View.VISIBLE);
    }

    public final void setCurveVisible(boolean visible) {
        if (curveView != null) {
            curveView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Each view is built only while its field is null, so calling this again adds nothing twice.
     */
    public final void buildPanelViews() {
        if (toneLayout == null) {
            toneLayout = new LinearLayout(activity);
            toneLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(Color.parseColor("#ff928b85"));
            textView.setText(getString(R.string.menu_curve_tone));
            textView.setGravity(Gravity.CENTER);
            // -2 and -1 are WRAP_CONTENT and MATCH_PARENT: the label is as wide as its text and as
            // tall as the bar.
            toneLayout.addView(textView, new FrameLayout.LayoutParams(-2, -1));

            ImageView icon = new ImageView(activity);
            icon.setImageResource(R.drawable.edit_tab_btn_hsl_revocation);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            toneLayout.addView(icon, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(24), -1));

            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-2, -1);
            // 0 is the ConstraintLayout parent id, so constraining both start and end to it
            // centres the tab horizontally in the top bar.
            layoutParams.startToStart = 0;
            layoutParams.endToEnd = 0;
            activity.topBar.addView(toneLayout, layoutParams);

            // The tab starts out of layout. updateTabVisibility later toggles it between VISIBLE
            // and INVISIBLE once the panel is shown.
            toneLayout.setVisibility(View.GONE);
            toneLayout.setOnClickListener(this::onResetClick);
        }

        if (curveView == null) {
            curveView = new CurveView(activity);

            // The curve view is a square 90% of the container's shorter side, at least 40dp. For a
            // 1080x1500 container, min is 1080 and the side is 972px. For a container not yet laid
            // out (0x0), the side falls back to 40dp.
            int size = getContainer().getWidth();
            int height = getContainer().getHeight();
            int min = Math.min(size, height);
            size = (int) Math.max((float) min * 0.9f, ScreenUtils.dpToPx(40));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.CENTER;

            getContainer().addView(curveView, layoutParams);
            // Kept hidden until onShow calls setCurveVisible(true).
            curveView.setVisibility(View.GONE);

            curveView.setCallback(new CurveView.TouchCallback() {
                @Override
                public void onCurveChanged(int colorType, List<PointF> points) {
                    RoundCurveToneInfo info = getCurveInfo(true);

                    info.curveValueForEdit.setColorType(colorType);
                    info.curveValueForEdit.getValue(colorType).setAllPoints(points);

                    requestRender();
                }

                @Override
                public void onTouchUp() {
                    // One step per gesture captures the finished curve. Showing the reset tab
                    // here, and not during the drag, keeps it still while the finger is down.
                    pushCurveStep(stepStack);
                    updateUndoRedoButtons();
                    updateTabVisibility();
                    requestRender();
                }

                @Override
                public void onTouchDown() {
                }
            });
        }
    }

    public final void onColorTabClick(View clickedView) {
        // Tabs map to colour types 0 (RGB), 1 (red), 2 (green) and 3 (blue). A view that matches
        // none leaves the type unchanged, but a step is still pushed.
        RoundCurveToneInfo info = getCurveInfo(true);

        if (clickedView == binding.cvRgbContainer) {
            info.curveValueForEdit.setColorType(0);
        } else if (clickedView == binding.cvRContainer) {
            info.curveValueForEdit.setColorType(1);
        } else if (clickedView == binding.cvGContainer) {
            info.curveValueForEdit.setColorType(2);
        } else if (clickedView == binding.cvBContainer) {
            info.curveValueForEdit.setColorType(3);
        }

        // Switching channel is itself recorded, so undo can step back to the previously selected
        // channel.
        pushCurveStep(stepStack);
        updateUndoRedoButtons();
        updateChannelButtons(info.curveValueForEdit.getColorType());

        if (curveView != null) {
            curveView.setCurveValue(info.curveValueForEdit);
        }
    }

    /**
     * Masks first mark every channel whose curve has changed, then the selected channel's mask is
     * hidden and only its container is selected. For example, with red edited and green selected,
     * the red mask shows and the green one does not. A colorType outside 0 to 3 leaves selection
     * states as they were.
     */
    public final void updateChannelButtons(int colorType) {
        RoundCurveToneInfo info = getCurveInfo(true);

        binding.vRgbBgMask.setVisibility(info.curveValueForEdit.getRgbValue().isChanged() ? View.VISIBLE : View.INVISIBLE);
        binding.vRBgMask.setVisibility(info.curveValueForEdit.getRedValue().isChanged() ? View.VISIBLE : View.INVISIBLE);
        binding.vGBgMask.setVisibility(info.curveValueForEdit.getGreenValue().isChanged() ? View.VISIBLE : View.INVISIBLE);
        binding.vBBgMask.setVisibility(info.curveValueForEdit.getBlueValue().isChanged() ? View.VISIBLE : View.INVISIBLE);

        if (colorType == 0) {
            binding.cvRgbContainer.setSelected(true);
            binding.cvRContainer.setSelected(false);
            binding.cvGContainer.setSelected(false);
            binding.cvBContainer.setSelected(false);
            binding.vRgbBgMask.setVisibility(View.INVISIBLE);
        } else if (colorType == 1) {
            binding.cvRgbContainer.setSelected(false);
            binding.cvRContainer.setSelected(true);
            binding.cvGContainer.setSelected(false);
            binding.cvBContainer.setSelected(false);
            binding.vRBgMask.setVisibility(View.INVISIBLE);
        } else if (colorType == 2) {
            binding.cvRgbContainer.setSelected(false);
            binding.cvRContainer.setSelected(false);
            binding.cvGContainer.setSelected(true);
            binding.cvBContainer.setSelected(false);
            binding.vGBgMask.setVisibility(View.INVISIBLE);
        } else if (colorType == 3) {
            binding.cvRgbContainer.setSelected(false);
            binding.cvRContainer.setSelected(false);
            binding.cvGContainer.setSelected(false);
            binding.cvBContainer.setSelected(true);
            binding.vBBgMask.setVisibility(View.INVISIBLE);
        }
    }

    private void onResetClick(View unused) {
        resetCurve();
    }

    public final void resetCurve() {
        setDefaultInterceptDelay();

        RoundCurveToneInfo info = getCurveInfo(true);
        // Only the adjustments are cleared; the round stays in the pool. The step pushed after it
        // makes the reset undoable like any curve edit.
        info.resetCurveAdjust();

        pushCurveStep(stepStack);
        refreshCurveView();
        updateUndoRedoButtons();
        updateTabVisibility();
        requestRender();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // While hidden, a null step or a curve step is replayed into the pool through
        // undoCurveStep; other edit types are ignored. While visible, the panel's own stack moves
        // forward and the result is loaded into the editor.
        if (!isViewVisible()) {
            boolean needsUndo = (step == null || step.editType == FuncType.CURVE_TONE);

            if (needsUndo) {
                undoCurveStep((RoundStep<RoundCurveToneInfo>) step);
            }
            return;
        }

        applyCurveStep(stepStack.next());
        updateUndoRedoButtons();
        refreshCurveView();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // Mirror of onStepApplied. While hidden, the pooled round of the old step is removed or
        // the pool cleared. While visible, the panel's stack moves back one step.
        if (!isViewVisible()) {
            boolean needsRestore = (oldStep == null || oldStep.editType == FuncType.CURVE_TONE);

            if (needsRestore) {
                restoreCurveStep((RoundStep<RoundCurveToneInfo>) oldStep, (RoundStep) newStep);
            }
            return;
        }

        applyCurveStep(stepStack.prev());
        updateUndoRedoButtons();
        refreshCurveView();
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }

        // Reports at most once per save, and only when some pooled round has really used curve
        // adjustments. Null rounds and rounds without info are skipped.
        List<EditRound<RoundCurveToneInfo>> rounds = RoundPool.getInstance().getCurveToneEditRoundList();
        for (EditRound<RoundCurveToneInfo> round : rounds) {
            if (round == null || round.editInfo == null || !round.editInfo.isCurveAdjustUsed()) {
                continue;
            }

            EventReporter.reportCurveUsed();
            break;
        }
    }

    @Override
    public void onSelectRound(int editId) {
        // Deletes the pooled curve round for this edit id.
        RoundPool.getInstance().deleteCurveToneRound(editId);
    }

    @Override
    public void onRoundLoaded(RoundStep roundStep) {
        EditRound<RoundCurveToneInfo> tempRound = roundStep.round;
        if (roundStep.round != null) {
            // A copy goes into the pool so later edits do not change the round held by the step.
            RoundPool.getInstance().addCurveToneRound(tempRound.instanceCopy());
        }
    }

    @Override
    public EditRound<RoundCurveToneInfo> createRound(int editId) {
        // The new round is registered in the pool at once, so findCurveToneRound and pushCurveStep
        // can see it before any edit.
        EditRound<RoundCurveToneInfo> round = new EditRound(editId);
        round.editInfo = new RoundCurveToneInfo(round.id);
        RoundPool.getInstance().addCurveToneRound(round);
        return round;
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Queues -1 as the filter's round id, the same value onTouch sends on press.
            imageEditor.getCurveToneFilter().queueRoundId(-1);
        }
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();

        syncPanelState();
        setCurveVisible(false);
        // Assumes buildPanelViews has already created the tab. Leaving the panel takes both the
        // curve view and the tab out of view before the filter's release is scheduled.
        toneLayout.setVisibility(View.GONE);

        if (imageEditor != null) {
            imageEditor.getCurveToneFilter().scheduleRelease();
        }
    }

    @Override
    public void onEditStart() {
        // The panel's undo history is cleared when an edit starts and when it finishes, so steps
        // never carry over between sessions.
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }

        // Drop the edited round while pressed and bring it back on release
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getCurveToneFilter().queueRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getCurveToneFilter().queueSetRoundId(getEditId());
        }
    }

    public final void syncPanelState() {
        // Uses imageEditor without a null check, so callers need the editor to exist, as it does
        // in onShow and restoreVisibility.
        imageEditor.getCurveToneFilter().queueSetRoundId(getEditId());
    }

    public final void pushCurveStep(StepStacker<FuncStep<RoundCurveToneInfo>> stacker) {
        // Does nothing while the panel is hidden, so only edits made in view enter the panel's
        // stack.
        if (!isViewVisible()) {
            return;
        }

        EditRound<RoundCurveToneInfo> existingRound = RoundPool.getInstance().findCurveToneRound(getEditId());
        // The step keeps its own copy so later drags on the live round do not change recorded
        // history. When no round exists yet the step holds null, which applyCurveStep treats as a
        // reset.
        EditRound<RoundCurveToneInfo> roundCopy = (existingRound == null) ? null : existingRound.instanceCopy();

        FuncStep<RoundCurveToneInfo> step = new FuncStep<>(FuncType.CURVE_TONE, roundCopy, EditStatus.selectedBody);
        stacker.push(step);
        updateUndoRedoButtons();
    }

    /**
     * Returns null only when the base class gives no round; a round whose info is missing gets a
     * fresh info object filled in lazily.
     */
    public final RoundCurveToneInfo getCurveInfo(boolean create) {
        EditRound<RoundCurveToneInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }

        if (round.editInfo == null) {
            round.editInfo = new RoundCurveToneInfo(round.id);
        }

        return round.editInfo;
    }

    /**
     * Copies curve values into the pooled round with the same id in place, so any holder of that
     * pooled object sees the restored curve. The pool must already contain that id.
     */
    public final void updateCurveRound(EditRound<RoundCurveToneInfo> srcRound) {
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundCurveToneInfo> destRound = pool.findCurveToneRound(((EditRound) srcRound).id);
        destRound.editInfo.updateCurveValue(srcRound.editInfo);
    }

    public final void addCurveRound(EditRound<RoundCurveToneInfo> round) {
        EditRound<RoundCurveToneInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addCurveToneRound(roundCopy);
        if (isViewVisible()) {
            // The editor switches to the new round only while visible; when hidden it only enters
            // the pool.
            editRound = roundCopy;
        }
    }

    public final void applyCurveStep(FuncStep<RoundCurveToneInfo> step) {
        // A step without a round stands for the state before any curve existed, so the current
        // round's adjustments are reset rather than the round removed. A step for a different
        // round id than the current one changes nothing, but a render is still requested.
        if (step == null || step.round == null) {
            EditRound<RoundCurveToneInfo> currentRound = getCurrentRound(false);
            if (currentRound != null) {
                currentRound.editInfo.resetCurveAdjust();
            }
        } else {
            EditRound<RoundCurveToneInfo> currentRound = getCurrentRound(false);

            if (currentRound == null) {
                addCurveRound(step.round);
            } else if (currentRound.id == step.round.id) {
                updateCurveRound(step.round);
            }
        }

        requestRender();
    }

    /**
     * Puts a copy of the step's round back into the pool and, when the step carries an image,
     * restarts identification on that image's path.
     */
    public final void undoCurveStep(RoundStep<RoundCurveToneInfo> step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().addCurveToneRound(step.round.instanceCopy());
        }

        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    public final void restoreCurveStep(RoundStep<RoundCurveToneInfo> oldStep, RoundStep newStep) {
        // The image of the step being returned to is identified again; without one, the pre-pass
        // texture is cleared.
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        // A null old step clears every curve round; otherwise only the old step's round id is
        // removed.
        if (oldStep == null) {
            RoundPool.getInstance().clearCurveToneRound();
            return;
        }

        if (oldStep.round != null) {
            RoundPool.getInstance().deleteCurveToneRound(oldStep.round.id);
        }
    }

    public final void updateUndoRedoButtons() {
        // Undo and redo buttons follow whether the panel's stack has a step behind or ahead.
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }
}
