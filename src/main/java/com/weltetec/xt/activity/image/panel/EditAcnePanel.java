/*
 * Runs the acne-removal panel. When the panel is shown, it places an AcneControlView over the
 * image. That view's callbacks send brush previews to the AcneRenderer on the GL thread, and each
 * tap becomes a manual acne entry in the current round's RoundAcneInfo, kept in the shared
 * RoundPool. Every tap pushes a FuncStep holding an instanceCopy of the round onto stepStack. In
 * round mode, undo and redo walk that stack and write the saved info back into the pool; otherwise
 * they replay the RoundStep passed in. The grade view sets both the brush radius and the grade
 * stored with each acne entry.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.billing.VipManager;
import app.billing.EventReporter;
import com.weltetec.xt.render.image.pipeline.AcneRenderer;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundAcneInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.MultiGradeView;
import com.weltetec.xt.view.manual.AcneControlView;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.edit.PanelType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditAcnePanel extends BaseEditPanel<RoundAcneInfo> {

    /**
     * Starts at 2, the same grade setDefaultGrade selects on each show, and is stored with every
     * manual acne entry added by addManualAcne.
     */
    private int gradeLevel = 2;//祛痘程度

    /**
     * Returned by isMenuHidden and recomputed by updateMenuVisibility on each refreshState and
     * pushAcneStep.
     */
    private boolean menuHidden;

    @BindView(R.id.acneGradeView)
    MultiGradeView acneGradeView;

    /**
     * Created lazily by initAcneView on the first show and then kept, so the show, hide and
     * visibility helpers check it for null.
     */
    private AcneControlView acneControlView;
    /**
     * Maps the control view's touch phases onto the panel: prepare before drawing, preview while
     * the brush moves, and a click that commits an acne entry.
     */
    private final AcneControlView.AcneClickListener acneControlListener = new AcneControlView.AcneClickListener() {
        @Override
        public void onPrepare() {
            // Gives the current round a fresh info object with the current aspect ratio before the
            // renderer prepares.
            buildRoundInfo();

            imageEditor.getAcneRenderer().prepare();
        }

        @Override
        public void onPreview(float[] point) {
            applyAcneMask(point);
        }

        @Override
        public void onAcneClick(float[] point) {
            addManualAcne(point);
        }
    };

    /**
     * The canvas covers only rect of the view, so drawing is scaled and shifted to map rect onto
     * the whole canvas before the control view draws the brush at (x, y).
     */
    private final AcneRenderer.DrawCallback drawCallback = new AcneRenderer.DrawCallback() {
        @Override
        public void onDraw(Canvas inputCanvas, float[] ps, RectF rect) {
            float x = ps[0];
            float y = ps[1];
            // Wipes whatever the canvas already holds, so only the current preview is visible.
            inputCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int layer = inputCanvas.save();
            // For example, a 200x200 canvas and a 100x50 rect give scales of 2 and 4; after the
            // translate, rect's left and top land at the canvas origin and its right and bottom at
            // the canvas edges.
            inputCanvas.scale(inputCanvas.getWidth() / rect.width(), inputCanvas.getHeight() / rect.height());
            inputCanvas.translate(-rect.left, -rect.top);
            acneControlView.drawPreview(inputCanvas, x, y);
            // Undoes the scale and translate so they do not affect later draws on this canvas.
            inputCanvas.restoreToCount(layer);
        }
    };

    /**
     * Index i becomes the grade level and d the brush radius. The center circle flashes to show
     * the new size, and the event name uses a one-based grade, so i = 0 reports acne_1.
     */
    private final MultiGradeView.GradeChangeListener gradeListener = new MultiGradeView.GradeChangeListener() {
        @Override
        public void onGradeChanged(int i, float d) {
            gradeLevel = i;

            acneControlView.setRadius(d);

            flashCenterCircle();

            EventReporter.report("acne_" + (i + 1), "3.0.0");
        }
    };

    public EditAcnePanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.FACE);
    }

    @Override
    public PanelType getPanelType() {
        EventReporter.report("acne_tutorials_auto", "2.3.0");
        return PanelType.ACNE;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_acne_panel;
    }

    @Override
    protected void initView() {
        bindListeners();
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteAcneRound(id);
    }

    @Override
    protected EditRound<RoundAcneInfo> createRound(int id) {
        EditRound<RoundAcneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundAcneInfo(round.id);
        RoundPool.getInstance().addAcneRound(round);
        return round;
    }

    @Override
    public int getEditType() {
        // The same value tags every FuncStep pushed here and is what onUndo and onRedo compare
        // incoming steps against.
        return 20;
    }

    @Override
    public boolean isMenuHidden() {
        return menuHidden;
    }

    /**
     * The control view is created before centering, visibility and onPanelShow, all of which skip
     * a null view. The filter is pointed at the current round before it is activated.
     */
    @Override
    protected void onShow() {
        super.onShow();

        setPanelType(PanelType.ACNE);

        initAcneView();

        // Records the state on entry as the first step, so undoing back to it restores that round,
        // or deletes the round if none existed.
        pushAcneStep();

        setCurrentRoundId();

        refreshState();

        updateUndoRedoButtons();

        centerAcneView();

        setDefaultGrade();

        setAcneViewVisible(true);

        imageEditor.getAcneFilter().setActive(true);

        if (acneControlView != null) {
            acneControlView.onPanelShow();
        }
    }

    private void setDefaultGrade() {
        if (acneGradeView != null) {
            acneGradeView.setGrade(2, true);
        }
    }

    private void bindListeners() {
        bindGradeListener();
    }

    private void bindGradeListener() {
        acneGradeView.setChooseListener(gradeListener);
    }

    /**
     * Stores the instanceCopy result rather than the live round. A missing round is stored as
     * null, which restoreStep handles by deleting the current round and clearing round steps.
     */
    private void pushAcneStep() {
        EditRound<RoundAcneInfo> round = RoundPool.getInstance().findAcneRound(getCurrentRoundId());
        EditRound<RoundAcneInfo> copyRound = null;
        if (round != null) {
            copyRound = round.instanceCopy();
        }
        FuncStep<RoundAcneInfo> funcStep = new FuncStep<>(20, copyRound, EditStatus.selectedFace);
        stepStack.push(funcStep);

        updateUndoRedoButtons();
        updateMenuVisibility(false);
    }

    /**
     * Puts a copy of the saved round back into the pool and, in round mode, also makes it the
     * current round.
     */
    private void addRoundCopy(EditRound<RoundAcneInfo> round) {
        EditRound<RoundAcneInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addAcneRound(roundCopy);

        if (isRoundMode()) {
            currentRound = roundCopy;
        }
    }

    /**
     * With no current round, the saved round is added back. If the current round has the same id,
     * its acne list and resolution are overwritten. A different id leaves the pool unchanged. The
     * filter is refreshed in every case.
     */
    private void restoreStep(FuncStep<RoundAcneInfo> step) {
        if (step != null && step.round != null) {
            EditRound<RoundAcneInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) {
                addRoundCopy(step.round);
            } else {
                if (currentRound.id == step.round.id) {
                    copyRoundInfo(step.round);
                }
            }
        } else {
            RoundPool.getInstance().deleteAcneRound(getCurrentRoundId());
            clearRoundStep();
        }

        imageEditor.runAndRender(() -> imageEditor.getAcneFilter().refresh());
    }

    /**
     * Redo outside round mode: adds the step's round back to the pool and reloads the image saved
     * with that step.
     */
    private void restoreRoundStep(RoundStep<RoundAcneInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addAcneRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            restoreImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Undo outside round mode: shows currStep's saved image, or resets the image when it has none.
     * It then removes the round recorded in preStep; a null preStep clears every acne round.
     */
    private void restoreUndoStep(RoundStep<RoundAcneInfo> preStep, RoundStep<RoundAcneInfo> currStep) {
        if (currStep != null && currStep.roundImage != null) {
            restoreImage(currStep.roundImage.path, currStep.roundImage.width, currStep.roundImage.height);
        } else {
            imageEditor.getImageManager().resetImage();
        }
        if (preStep == null) {
            RoundPool.getInstance().clearAcneRound();
        } else {
            if (preStep.round != null) {
                RoundPool.getInstance().deleteAcneRound(preStep.round.id);
            }
        }
    }

    @Override
    public void onProStateChanged() {
        if (isPanelShown()) {
            refreshState();
        }
    }

    /**
     * A step of another edit type is ignored, while a null step passes through. In round mode the
     * argument is not used and the panel's own stepStack advances instead.
     */
    @Override
    public void onRedo(EditStep editStep) {
        if (editStep != null && editStep.editType != 20) {
            return;
        }

        if (!isRoundMode()) {
            // Steps arriving here outside round mode are cast to RoundStep.
            restoreRoundStep((RoundStep<RoundAcneInfo>) editStep);
            refreshState();
            return;
        }

        FuncStep<RoundAcneInfo> step = stepStack.next();
        restoreStep(step);
        updateUndoRedoButtons();
        refreshState();
    }

    @Override
    public void onRestoreStep(RoundStep<RoundAcneInfo> roundStep) {
        if (roundStep != null) {
            RoundPool.getInstance().addAcneRound(roundStep.round == null ? null : roundStep.round.instanceCopy());
        }
        refreshState();
    }

    /**
     * Mirrors onRedo: other edit types return early, and round mode steps back through stepStack
     * rather than using the arguments.
     */
    @Override
    public void onUndo(EditStep preStep, EditStep currStep) {
        if (preStep != null && preStep.editType != 20) {
            return;
        }

        if (!isRoundMode()) {
            restoreUndoStep((RoundStep<RoundAcneInfo>) preStep, (RoundStep<RoundAcneInfo>) currStep);
            refreshState();
            return;
        }

        FuncStep<RoundAcneInfo> step = stepStack.prev();
        restoreStep(step);
        updateUndoRedoButtons();
        refreshState();
    }

    /**
     * Saves only while the panel is shown and at least one pooled round has a non-empty acne list;
     * otherwise nothing is reported or saved.
     */
    @Override
    public void onSave() {
        if (!isPanelShown()) {
            return;
        }

        List<EditRound<RoundAcneInfo>> acneRoundList = RoundPool.getInstance().getAcneRoundList();
        boolean acneEdited = false;
        for (EditRound<RoundAcneInfo> round : acneRoundList) {
            if (!round.editInfo.acneInfoBeans.isEmpty()) {
                acneEdited = true;
                break;
            }
        }
        if (acneEdited) {
            EventReporter.report(String.format("savewith_%s", "acne"), "2.3.0");
            saveEdit(27);
        }
    }

    /**
     * While a finger is down, the filter gets round id -1; on release it gets the current round id
     * back.
     */
    @Override
    public void onImageTouch(MotionEvent event) {
        super.onImageTouch(event);

        if (imageEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getAcneFilter().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getAcneFilter().setRoundId(getCurrentRoundId());
        }
    }

    @Override
    protected void resetRenderLevel() {
        if (imageEditor != null) {
            imageEditor.getAcneFilter().setRenderLevel(-1);
        }
    }

    /**
     * The renderer and filter are released on the GL thread because GL resources belong to the
     * thread that owns the context.
     */
    @Override
    protected void onHide() {
        super.onHide();

        setCurrentRoundId();

        setAcneViewVisible(false);

        if (acneControlView != null) {
            acneControlView.onPanelHide();
        }

        imageEditor.runOnGLThread(() -> {
            imageEditor.getAcneRenderer().release();
            imageEditor.getAcneFilter().release();
        });
    }

    /**
     * onHide leaves the filter active; it is switched off only here.
     */
    @Override
    protected void onExit() {
        super.onExit();
        imageEditor.getAcneFilter().setActive(false);
    }

    /**
     * Clearing stepStack drops this session's panel-level undo history; this method does not touch
     * the pooled rounds.
     */
    @Override
    protected void onCancel() {
        stepStack.clear();

        refreshState();

        EventReporter.report("acne_back", "2.3.0");
    }

    @Override
    protected void onConfirm() {
        stepStack.clear();

        refreshState();

        reportAcneStats();
    }

    /**
     * Reports one done event, then one event per distinct grade index across all rounds, then an
     * extra event if any round has acne. For example, entries with indices 0, 2 and 0 report
     * acne_1_done and acne_3_done once each.
     */
    private void reportAcneStats() {
        EventReporter.report("acne_done", "2.3.0");
        List<EditRound<RoundAcneInfo>> acneRoundList = RoundPool.getInstance().getAcneRoundList();
        boolean acneEdited = false;
        for (EditRound<RoundAcneInfo> round : acneRoundList) {
            if (!round.editInfo.acneInfoBeans.isEmpty()) {
                acneEdited = true;
                break;
            }
        }
        // A set, so each grade index is reported once no matter how many entries use it.
        Set<Integer> indexSet = new HashSet<>();
        for (EditRound<RoundAcneInfo> round : acneRoundList) {
            if (round.editInfo == null || round.editInfo.acneInfoBeans == null) {
                continue;
            }
            for (int i = 0; i < round.editInfo.acneInfoBeans.size(); i++) {
                indexSet.add(round.editInfo.acneInfoBeans.get(i).index);
            }

        }
        for (Integer index : indexSet) {
            EventReporter.report("acne_" + (index + 1) + "_done", "2.6.0");
        }

        if (acneEdited) {
            EventReporter.report("acne_donewithedit", "2.3.0");
        }
    }

    private void refreshState() {
        updateMenuVisibility(false);
    }

    private boolean shouldForceHide() {
        return false;
    }

    // 更新限制状态
    private void updateMenuVisibility(boolean doIt) {
        // menuHidden ends up true only when shouldForceHide is true and the user is not pro. The
        // same value is passed to the activity as the lock state for function 26.
        boolean hidden = shouldForceHide();
        if (hidden && !VipManager.getInstance().isPro()) {
            hidden = true;
        } else {
            hidden = false;
        }
        menuHidden = hidden;
        activity.setFunctionLocked(26, menuHidden);
    }

    /**
     * Undo and redo availability come from the panel's own stepStack.
     */
    private void updateUndoRedoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    private void setCurrentRoundId() {
        imageEditor.getAcneFilter().setRoundId(getCurrentRoundId());
    }

    /**
     * The round must already be in the pool under the same id; restoreStep calls this only after
     * checking that the ids match.
     */
    private void copyRoundInfo(EditRound<RoundAcneInfo> round) {
        EditRound<RoundAcneInfo> acneRound = RoundPool.getInstance().findAcneRound(round.id);
        acneRound.editInfo.setAcneInfoBeans(round.editInfo.acneInfoBeans);
        acneRound.editInfo.iResolution = round.editInfo.iResolution;
    }

    /**
     * Shows the center circle for 300 ms, then hides it through a delayed post on the view.
     */
    private void flashCenterCircle() {
        acneControlView.setDrawCenterCircle(true);
        acneControlView.postDelayed(() -> acneControlView.setDrawCenterCircle(false), 300L);
    }

    /**
     * Replaces the current round's info every time. It starts from an instanceCopy of the existing
     * info if there is one, otherwise from empty info. It relies on getCurrentRound(true)
     * returning a round.
     */
    private RoundAcneInfo buildRoundInfo() {
        EditRound<RoundAcneInfo> round = getCurrentRound(true);
        RoundAcneInfo newInfo = new RoundAcneInfo(round.id);
        RoundAcneInfo roundAcneInfo = findRoundInfo(false);
        if (roundAcneInfo != null) {
            newInfo = roundAcneInfo.instanceCopy();
        }
        Size size = imageEditor.getImageInfo().getSize();
        // Multiplying by 1.0f forces float division; for example, 1080x1440 gives 0.75, while
        // integer division would give 0.
        newInfo.iResolution = size.getWidth() * 1.0f / size.getHeight();
        round.editInfo = newInfo;
        return newInfo;
    }

    /**
     * With create false, a missing round or missing info yields null; with create true, missing
     * info on an existing round is built through buildRoundInfo.
     */
    private RoundAcneInfo findRoundInfo(boolean create) {
        EditRound<RoundAcneInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        RoundAcneInfo editInfo = round.editInfo;
        if (editInfo == null && create) {
            editInfo = buildRoundInfo();
        }
        return editInfo;
    }

    /**
     * Converts the on-screen brush radius to image units by dividing by the editor scale, so
     * radius 60 at scale 2 stores 30. It then pushes an undo step and calls onDone.
     */
    private void addManualAcne(float[] point) {
        RoundAcneInfo roundAcneInfo = findRoundInfo(true);
        if (roundAcneInfo == null) {
            return;
        }
        float radius = acneControlView.getRadius();
        float normalRadius = radius / imageEditor.getScale();
        roundAcneInfo.addAcneInfoBeans(new RoundAcneInfo.ManualAcne(normalRadius, point, gradeLevel));

        pushAcneStep();
        onDone();
    }

    private void applyAcneMask(float[] point) {
        // a null point clears the preview and is never throttled
        if (ClickThrottle.isTooFrequent(41L) && point != null) {
            return;
        }

        // The lambda captures the point as given, so a null point still turns previewing off on
        // the GL thread.
        imageEditor.runOnGLThread(() -> {
            imageEditor.getAcneRenderer().setPreviewing(point != null);
            imageEditor.getAcneRenderer().updatePreview(point, activity.touchView.getTransformInfo(), drawCallback);
        });
    }


    /**
     * Built once. The transform helper receives the four viewport values from getImageInfo, and
     * the -1, -1 layout params make the view match the panel's size.
     */
    private void initAcneView() {
        if (acneControlView == null) {
            acneControlView = new AcneControlView(activity);
            int[] sizes = imageEditor.getImageInfo().getViewport();
            activity.getTransformHelper().setImageRect(sizes[0], sizes[1], sizes[2], sizes[3]);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            acneControlView.setTransformHelper(activity.getTransformHelper());
            getPanelView().addView(acneControlView, lp);
            acneControlView.setOnAcneClickListener(acneControlListener);
        }
    }

    private void centerAcneView() {
        if (acneControlView != null) {
            // Uses the panel view's current size; before layout a zero size puts the center at (0,
            // 0).
            acneControlView.setCenter(getPanelView().getWidth() / 2.0f, getPanelView().getHeight() / 2.0f);
        }
    }

    private void setAcneViewVisible(boolean visible) {
        if (acneControlView != null) {
            acneControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
