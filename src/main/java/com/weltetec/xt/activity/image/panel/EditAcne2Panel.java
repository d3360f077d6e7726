/*
 * Runs a manual spot-removal tool inside the image editor. An overlay control view reports a brush
 * point. The panel then captures the rendered image, inpaints a white circular mask at that point
 * on a worker thread, saves the result as a JPEG in a cache directory and hands the bitmap to the
 * renderer. Each saved result becomes the current round's effect image path in the shared round
 * pool and is pushed onto the panel's step stack, which undo and redo walk through. Work passes
 * between the UI thread, the GL thread and a background executor, and the processing flag keeps
 * the panel busy until the result is back on the UI thread.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.d0.f.b0.AcneRenderer;
import com.weltetec.xt.d0.f.b0.ColorPickTool;
import com.weltetec.xt.d0.f.b0.DrawHelper;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.ThreadUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundAcne2Info;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.MultiGradeView;
import com.weltetec.xt.view.manual.AcneControlView;
import com.weltetec.xt.w.PanelType;
import com.weltetec.xt.y.TutorialType;
import com.prilaren.jni.retouch.PMRetouchUtil;
import com.prilaren.utils.FileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditAcne2Panel extends BaseEditPanel<RoundAcne2Info> {
    /**
     * Holds the saved effect JPEGs. newCacheFilePath creates the directory when needed, and
     * onPanelDismiss deletes the whole directory.
     */
    private static final String CACHE_DIR = App.appContext.getCacheDir() + File.separator + "acne2_cache";

    @BindView(R.id.acneGradeView)
    MultiGradeView acneGradeView;

    /**
     * Created once, in initAcneView, when the panel is first shown, and null before that; this is
     * why most uses check it for null.
     */
    private AcneControlView acneView;

    private int gradeIndex;

    private boolean featureEnabled;
    /**
     * Set when applyRetouch starts and cleared only on the UI thread after the result is handled,
     * so isProcessing stays true across the whole capture, inpaint and save chain.
     */
    private boolean processing;

    private final AcneControlView.AcneClickListener acneClickListener = new AcneControlView.AcneClickListener() {
        @Override
        public void onRetouch(float[] maskPoints) {
            applyRetouch(maskPoints);
        }

        @Override
        public void onMaskChanged(float[] maskPoints) {
            updateMaskPoints(maskPoints);
        }

        @Override
        public void onEditStart() {
            // Gives the current round its own edit info before the draw helper commits, creating
            // the round if none exists yet.
            createEditInfo();

            imageEditor.getDrawHelper().commit();
        }
    };

    /**
     * Draws the brush preview for a mask point into the draw helper's canvas, in image-frame
     * coordinates.
     */
    private final AcneRenderer.DrawCallback drawCallback = new AcneRenderer.DrawCallback() {
        @Override
        public void onRectUpdate(RectF r) {
            DrawHelper.handleRect(this, r);
        }

        @Override
        public void draw(Canvas canvas, float[] maskPoint, RectF imageFrame) {
            final float realX = maskPoint[0];
            final float realY = maskPoint[1];

            // Erases everything already on the canvas, so only the preview for the current point
            // remains.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            int sc = canvas.save();

            // Maps image-frame coordinates to canvas pixels as (p - left) * scale; a 1080-wide
            // canvas over a 540-wide frame starting at x=100 gives sx=2, so x=300 is drawn at 400.
            final float sx = canvas.getWidth() / imageFrame.width();
            final float sy = canvas.getHeight() / imageFrame.height();
            canvas.scale(sx, sy);
            canvas.translate(-imageFrame.left, -imageFrame.top);
            acneView.drawAcne(canvas, realX, realY);
            // Restores the canvas, so the scale and translation do not carry over to later drawing
            // on the same canvas.
            canvas.restoreToCount(sc);
        }
    };

    public EditAcne2Panel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    @Override
    protected int getStubViewId() {
        return R.id.stub_acne_panel;
    }

    @Override
    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    @Override
    public TutorialType getFunctionType() {
        EventReporter.report("acne_tutorials_auto", "2.3.0");
        return TutorialType.ACNE;
    }

    @Override
    public boolean isProcessing() {
        // Reports busy during a retouch even when the base class would not.
        if (processing) {
            return true;
        }
        return super.isProcessing();
    }

    @Override
    public int getEditType() {
        return 20;
    }

    @Override
    protected EditRound<RoundAcne2Info> createRound(int roundId) {
        // The round is registered in the pool straight away, so id lookups such as findAcne2Round
        // can find it.
        EditRound<RoundAcne2Info> round = new EditRound<>(roundId);
        round.editInfo = new RoundAcne2Info(round.id);
        RoundPool.getInstance().addAcne2Round(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteAcne2Round(roundId);
    }

    @Override
    protected void onResetEffect() {
        if (imageEditor != null) {
            imageEditor.getAcneRenderer().setGradeIndex(-1);
        }
    }

    @Override
    protected void onPanelCreated() {
        setupListeners();
    }

    @Override
    protected void onPanelShow() {
        // Order matters: the control view must exist before it is centred and shown, and
        // pushNewStep records the state at entry as the base step that undo returns to.
        super.onPanelShow();

        setPanelType(TutorialType.ACNE);

        initAcneView();
        pushNewStep();
        updateFaceRound();
        refreshUndoState();
        updateStepButtons();

        centerAcneView();
        resetGrade();
        setAcneViewVisible(true);
        imageEditor.getAcneRenderer().setVisible(true);

        if (acneView != null) {
            acneView.show();
        }
    }

    @Override
    protected void onPanelPause() {
        super.onPanelPause();

        imageEditor.getAcneRenderer().setVisible(false);
    }

    @Override
    protected void onPanelDismiss() {
        super.onPanelDismiss();

        updateFaceRound();
        setAcneViewVisible(false);
        deleteCacheDir();

        if (acneView != null) {
            acneView.hide();
        }

        // Renderer and draw-helper state are cleared on the GL thread, after the view has been
        // hidden and the cache directory deleted.
        imageEditor.runOnGlThread(() -> {
            imageEditor.getDrawHelper().clear();
            imageEditor.getAcneRenderer().clearCache();
        });
    }

    @Override
    protected void onCancelEdit() {
        // Both cancel and apply drop the panel's own history, so undo entries do not outlive this
        // session.
        stepStack.clear();
        refreshUndoState();

        // 埋点
        EventReporter.report("acne_back", "2.3.0");
    }

    @Override
    protected void onApplyEdit() {
        stepStack.clear();
        refreshUndoState();

        reportDoneStats();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (imageEditor == null) {
            return;
        }

        // The selected round is cleared while a finger is down and set back to the current round
        // on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getAcneRenderer().setSelectedRound(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getAcneRenderer().setSelectedRound(getCurrentRoundId());
        }
    }

    @Override
    public void onStepUndo(EditStep poppedStep, EditStep lastStep) {
        // Steps from other edit types are ignored; a null popped step still goes through.
        if (poppedStep != null && poppedStep.editType != 20) {
            return;
        }

        // Outside round mode the global history is restored from the popped and previous steps; in
        // round mode the panel moves one step back on its own stack.
        if (!isRoundMode()) {
            restoreStep((RoundStep) poppedStep, (RoundStep) lastStep);
            refreshUndoState();
            return;
        }

        FuncStep<RoundAcne2Info> step = stepStack.prev();
        applyStep(step);
        updateStepButtons();
        refreshUndoState();
    }

    @Override
    public void onStepRedo(EditStep step) {
        if (step != null && step.editType != 20) {
            return;
        }

        // Mirrors undo: the global step is re-applied outside round mode, otherwise the panel
        // stack moves forward.
        if (!isRoundMode()) {
            RoundStep<RoundAcne2Info> roundStep = (RoundStep<RoundAcne2Info>) step;
            restoreFromStep(roundStep);
            refreshUndoState();
            return;
        }

        FuncStep<RoundAcne2Info> s = stepStack.next();
        applyStep(s);
        updateStepButtons();
        refreshUndoState();
    }

    @Override
    public void onStepAdded(RoundStep<RoundAcne2Info> step) {
        if (step != null) {
            RoundPool.getInstance().addAcne2Round(step.round);
        }
        refreshUndoState();
    }

    @Override
    public void onSave() {
        // Finishes the edit only if at least one pooled round has a non-empty effect path; an
        // empty pool or only empty paths does nothing.
        if (!isEditing()) {
            return;
        }

        boolean imageEdited = false;
        for (EditRound<RoundAcne2Info> round : RoundPool.getInstance().getAcne2RoundList()) {
            RoundAcne2Info info = round.editInfo;
            if (info != null && !TextUtils.isEmpty(info.getEffectImagePath())) {
                imageEdited = true;
                break;
            }
        }

        if (imageEdited) {
            EventReporter.report(String.format("savewith_%s", "acne"), "2.3.0");
            finishEdit(27);
        }
    }

    @Override
    public void refreshEditState() {
        if (!isEditing()) {
            return;
        }

        refreshUndoState();
    }

    private void restoreFromStep(RoundStep<RoundAcne2Info> roundStep) {
        if (roundStep == null) {
            return;
        }

        if (roundStep.round != null) {
            // A copy is pooled, so later edits do not change the round held by the step.
            RoundPool.getInstance().addAcne2Round(roundStep.round.instanceCopy());
        }

        RoundStep.RoundImage roundImage = roundStep.roundImage;
        if (roundImage != null) {
            applyImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void restoreStep(RoundStep<RoundAcne2Info> step, RoundStep<RoundAcne2Info> lastStep) {
        // Shows the previous step's image, or clears the bitmap cache if there is none. A null
        // popped step then empties the whole pool, while a popped step removes only its own round.
        if (lastStep == null || lastStep.roundImage == null) {
            imageEditor.getBitmapCache().clear();
        } else {
            RoundStep.RoundImage roundImage = lastStep.roundImage;
            applyImage(roundImage.path, roundImage.width, roundImage.height);
        }

        if (step == null) {
            RoundPool.getInstance().clearAcne2Round();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteAcne2Round(step.round.id);
        }
    }

    private void setAcneViewVisible(boolean visible) {
        if (acneView != null) {
            acneView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshUndoState() {
        updateEditState(false);
    }

    private void updateEditState(boolean canEdit) {
        featureEnabled = canEditAcne() && !VipManager.getInstance().isProUser();
        activity.setFeatureState(26, featureEnabled);
    }

    private void updateStepButtons() {
        activity.setUndoRedoState(stepStack.hasPrev(), stepStack.hasNext());
    }

    private void updateFaceRound() {
        imageEditor.getAcneRenderer().setSelectedRound(getCurrentRoundId());
    }

    private void applyEffectImage(String path, Bitmap bitmap) {
        // Passing true creates the round and its info if missing. The path is set before
        // pushNewStep so the pushed snapshot already includes it.
        RoundAcne2Info curInfo = getEditInfo(true);
        if (curInfo != null) {
            curInfo.setEffectImagePath(path);
            pushNewStep();
        }

        imageEditor.postOnRender(() -> {
            imageEditor.getAcneRenderer().setEffectBitmap(bitmap);
        });
    }

    private void applyStep(FuncStep<RoundAcne2Info> step) {
        // A null step or a step without a round means no retouch: the current round is dropped and
        // the renderer's effect bitmap is cleared.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteAcne2Round(getCurrentRoundId());
            setProcessingState();

            imageEditor.refreshView();

            imageEditor.postOnRender(() -> {
                imageEditor.getAcneRenderer().setEffectBitmap(null);
            });
            return;
        }

        // Passing false avoids creating a round. A missing round is filled with a copy of the
        // step's round, and a matching id only copies the effect path into the pooled round.
        EditRound<RoundAcne2Info> curRound = getCurrentRound(false);
        if (curRound == null) {
            addRound(step.round);
        } else {
            if (curRound.id == step.round.id) {
                syncEffectImage(step.round);
            }
        }

        // The path is read here on the calling thread; the bitmap itself is decoded later on the
        // render thread, and an empty path clears the effect.
        String path = step.round.editInfo.getEffectImagePath();
        imageEditor.refreshView();

        imageEditor.postOnRender(() -> {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(path)) {
                bitmap = BitmapUtil.loadBitmap(path, 0, 0);
            }
            imageEditor.getAcneRenderer().setEffectBitmap(bitmap);
        });

        setBusyState();
    }

    private void addRound(EditRound<RoundAcne2Info> round) {
        // Pools a copy, so the stored step round stays unchanged when the current round is edited.
        EditRound<RoundAcne2Info> copyRound = round.instanceCopy();
        RoundPool.getInstance().addAcne2Round(copyRound);
        if (isRoundMode()) {
            currentRound = copyRound;
        }
    }

    private void syncEffectImage(EditRound<RoundAcne2Info> round) {
        // Needs the pool to hold a round with this id, because the lookup result is used without a
        // check.
        RoundAcne2Info roundInfo = RoundPool.getInstance().findAcne2Round(round.id).editInfo;
        RoundAcne2Info stepRoundInfo = round.editInfo;
        roundInfo.setEffectImagePath(stepRoundInfo.getEffectImagePath());
    }

    private void setBusyState() {
        // Loading ends only after a GL-thread task has run and posted back to the UI thread, and
        // only if the panel is still in round mode and visible.
        setLoading(true);
        imageEditor.runOnGlThread(() -> {
            activity.runOnUiThread(() -> {
                if (isRoundMode() && !isHidden()) {
                    setLoading(false);
                }
            });
        });
    }

    private boolean canEditAcne() {
        return false;
    }

    private void pushNewStep() {
        EditRound<RoundAcne2Info> copy = null;
        // Snapshots a copy of the current pooled round, or null when there is none, together with
        // the selected face, then refreshes the undo and redo buttons.
        EditRound<RoundAcne2Info> round = RoundPool.getInstance().findAcne2Round(getCurrentRoundId());
        if (round != null) {
            copy = round.instanceCopy();
        }
        FuncStep<RoundAcne2Info> funcStep = new FuncStep<>(20, copy, EditStatus.selectedFace);
        stepStack.push(funcStep);
        updateStepButtons();
        updateEditState(false);
    }

    private void applyRetouch(float[] maskPoints) {
        // Turns the brush radius into a fraction of the color-pick bitmap width, which is later
        // multiplied by the captured width. For example, 50 px over 1000 gives 0.05, which becomes
        // 100 px on a 2000-wide capture.
        final float maskRadius = acneView.getRadius() / imageEditor.getColorPickTool().getBitmap().getWidth();

        processing = true;
        setLoading(true);

        final Size canvasSize = imageEditor.getCanvasSize();
        final Size imageSize = imageEditor.getImageSize();

        // The runnable sets the canvas size back to the value read before the request, and the
        // callback then sets the view size to the image size.
        imageEditor.getColorPickTool().requestBitmap(() -> imageEditor.setCanvasSize(canvasSize.getWidth(), canvasSize.getHeight()), new ColorPickTool.BitmapCallback() {
            @Override
            protected void onBitmap(Bitmap bitmap) {
                imageEditor.setViewSize(imageSize.getWidth(), imageSize.getHeight());

                imageEditor.runOnGlThread(() -> {
                    // Waits for all queued GL commands to finish before the captured bitmap is
                    // used off the GL thread.
                    GLES20.glFinish();

                    ThreadUtils.execute(() -> {
                        final float centerX = maskPoints[0];
                        // Flips y for drawing on the bitmap: a mask point of 0.25 is drawn at 0.75
                        // of the bitmap height.
                        final float centerY = 1.0f - maskPoints[1];

                        // the circle brushed over the acne, filled from around it
                        Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(Color.WHITE);
                        new Canvas(mask).drawCircle(centerX * bitmap.getWidth(), centerY * bitmap.getHeight(), maskRadius * bitmap.getWidth(), paint);
                        // The captured bitmap is both the source and the output, so the inpainted
                        // pixels replace it in place before it is saved.
                        PMRetouchUtil.inpaint(bitmap, mask, bitmap, Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888));
                        BitmapUtil.recycle(mask);

                        final String path = newCacheFilePath();
                        final boolean save = BitmapUtil.saveBitmap(bitmap, path);
                        // If saving fails, the bitmap is recycled and never applied, but
                        // processing is still cleared on the UI thread below.
                        if (!save) {
                            BitmapUtil.recycle(bitmap);
                        }

                        activity.runOnUiThread(() -> {
                            if (save) {
                                applyEffectImage(path, bitmap);
                            }
                            processing = false;

                            // When the panel is hidden, only the processing flag is reset and
                            // loading is left as it is.
                            if (isHidden()) {
                                return;
                            }
                            setLoading(false);
                        });
                    });
                });
            }
        });
    }

    private void updateMaskPoints(float[] maskPoints) {
        // Non-null updates are dropped while ClickThrottle reports throttling for 41. A null mask
        // always passes, so ending an edit always reaches the draw helper.
        if (ClickThrottle.isThrottled(41L) && maskPoints != null) {
            return;
        }

        // Draw-helper state is changed only on the GL thread; a null mask switches editing off.
        imageEditor.runOnGlThread(() -> {
            imageEditor.getDrawHelper().setEditing(maskPoints != null);
            imageEditor.getDrawHelper().setMask(maskPoints, activity.strategyBean.getStrategy(), drawCallback);
        });
    }

    private void deleteCacheDir() {
        FileUtil.delete(CACHE_DIR);
    }

    private String newCacheFilePath() {
        // The directory is created before each write because onPanelDismiss deletes it; the file
        // name comes from the current time in milliseconds.
        FileUtil.mkdirs(CACHE_DIR);
        return CACHE_DIR + File.separator + System.currentTimeMillis() + ".jpg";
    }

    private void centerAcneView() {
        if (acneView != null) {
            // Centres the control view using the container's current size, which is zero if the
            // container has not been laid out yet.
            acneView.setCenter(getContainer().getWidth() / 2f, getContainer().getHeight() / 2f);
        }
    }

    private void initAcneView() {
        if (acneView == null) {
            acneView = new AcneControlView(activity);

            // The first four entries of the color-pick viewport set the shared transform helper's
            // viewport, and the control view then uses that helper.
            int[] viewport = imageEditor.getColorPickTool().getViewport();
            activity.getTransformHelper().setViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            acneView.setTransformHelper(activity.getTransformHelper());
            getContainer().addView(acneView, lp);
            acneView.setOnAcneClickListener(acneClickListener);
        }
    }

    private RoundAcne2Info createEditInfo() {
        // Passing true makes sure a round exists. If the current round already has info, that info
        // is copied; otherwise a fresh one is created for the round id.
        EditRound<RoundAcne2Info> round = getCurrentRound(true);
        RoundAcne2Info curInfo = new RoundAcne2Info(round.id);
        RoundAcne2Info lastInfo = getEditInfo(false);
        if (lastInfo != null) {
            curInfo = lastInfo.instanceCopy();
        }
        round.editInfo = curInfo;
        return curInfo;
    }

    private void resetGrade() {
        if (acneGradeView != null) {
            acneGradeView.selectGrade(2, true);
        }
    }

    private void bindGradeListener() {
        acneGradeView.setChooseListener(gradeChangeListener);
    }

    private final MultiGradeView.GradeChangeListener gradeChangeListener = new MultiGradeView.GradeChangeListener() {
        @Override
        public void onGradeChanged(int gradeType, float parameter) {
            // The chosen grade sets the brush radius and briefly shows the centre circle; the
            // event name is one-based, so grade 0 reports acne_1.
            gradeIndex = gradeType;
            acneView.setRadius(parameter);
            flashCenterCircle();

            // 埋点
            EventReporter.report("acne_" + (gradeType + 1), "3.0.0");
        }
    };

    private void flashCenterCircle() {
        acneView.setDrawCenterCircle(true);
        // Shows the centre circle for 300 ms, then hides it again.
        acneView.postDelayed(() -> acneView.setDrawCenterCircle(false), 300);
    }

    /**
     * With init false, returns null when there is no current round or it has no info; with init
     * true, creates whichever is missing.
     */
    private RoundAcne2Info getEditInfo(boolean init) {
        EditRound<RoundAcne2Info> curRound = getCurrentRound(init);
        if (curRound == null) {
            return null;
        }
        RoundAcne2Info roundInfo = curRound.editInfo;
        if (roundInfo == null && init) {
            roundInfo = createEditInfo();
        }
        return roundInfo;
    }

    private void setupListeners() {
        bindGradeListener();
    }

    private void reportDoneStats() {
        EventReporter.report("acne_done", "2.3.0");

        List<EditRound<RoundAcne2Info>> list = RoundPool.getInstance().getAcne2RoundList();
        boolean imageEdited = false;
        Set<Integer> graded = new HashSet<>();
        // Stops at the first pooled round with a non-empty effect path.
        for (EditRound<RoundAcne2Info> round : list) {
            RoundAcne2Info info = round.editInfo;
            if (info != null && !TextUtils.isEmpty(info.getEffectImagePath())) {
                imageEdited = true;
                break;
            }
        }

        for (int i : graded) {
            EventReporter.report("acne_" + (i + 1) + "_done", "2.6.0");
        }

        if (imageEdited) {
            EventReporter.report("acne_donewithedit", "2.3.0");
        }
    }
}
