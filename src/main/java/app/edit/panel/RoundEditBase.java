/*
 * Runs one editing session of a tool that works on detected faces or bodies. onAttach prepares the
 * session, and each show resets it through onReset with a fresh edit id. runDetect asks the
 * activity's detect handler for detection data on the editor's next frame. requestCounter lets
 * only the newest request reach onDetectResult, and applyRect zooms the view onto a detected rect.
 * Detaching goes through commitEdit, which either closes at once or first has saveCurrentRound
 * export the result, record a RoundStep in the activity's history and load it back into the
 * editor. restoreVisibility drops the session's cached detections, round and edit id.
 */
package app.edit.panel;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.DetectIdGenerator;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.IdGenerator;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;

import app.beauty.menu.ZoomController;
import app.billing.EventReporter;
import app.dialog.LoadingDialog;
import app.edit.export.ExportModule;
import app.filter.round.EditBackgroundPass;
import app.image.edit.panel.FreeStretchPanel;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.util.Arrays;

/**
 * Base edit panel with face/body detection, identify overlay, and per-edit undo/redo.
 *
 * @param <T> the {@link RoundBaseInfo} subtype this panel targets.
 */
public abstract class RoundEditBase<T extends RoundBaseInfo> extends EditBase {

    /**
     * Detection kind used by detectDefault, by cancelling the tip, by storeDetectResult and to
     * pick the face or body parser for rects.
     */
    public final DetectData.InfoType infoType;

    /** Copy of the edit id, taken whenever a new one is generated. */
    public int roundId = -1;

    /** Id of the current edit; -1 while the panel is not editing. */
    public int editId = -1;

    /** Duration of the last detection in ms; decides whether the identify tip is shown and delays rect detections. */
    public long detectCostMillis = 1000;

    /**
     * Each runDetect and each cancel of the tip increments this. A frame callback whose captured
     * id no longer matches is stale. Example: request 3 is in flight and the user cancels, so the
     * counter becomes 4 and the callback sees 3 != 4, then only clears the highlight.
     */
    public int requestCounter = 0;

    /** The current in-progress edit (created lazily once edits begin). */
    public EditRound<T> editRound;

    /** Undo/redo steps for this panel. */
    public final StepStacker<FuncStep<T>> stepStack = new StepStacker<>();

    /**
     * Created by showLoading(true) and nulled by showLoading(false); isIdentifyRunning reads it.
     */
    public LoadingDialog identifyDialog;
    public boolean busy;

    /**
     * The identifying tip from showIdentifyTip, or null. createIdentifyView uses a local of the
     * same name, so its overlay is not held here.
     */
    public HighlightView highlightView;

    /**
     * Set when a request starts and again when its frame arrives, and cleared on every exit of the
     * frame callback; volatile because the callback posts its UI work with ThreadUtils and so runs
     * apart from it.
     */
    public volatile boolean detecting;
    public volatile DetectData.InfoType detectingType;

    public RoundEditBase(ImageEditActivity activity, DetectData.InfoType infoType) {
        super(activity);
        this.infoType = infoType;
    }

    @Override
    public final void onAttach() {
        onEditPrepare();

        // Receives editId as it stands, which is -1 after restoreVisibility until onReset or
        // resetEditId assigns one.
        onSelectRound(editId);

        // EditBase.onAttach calls setVisibleState(false), which hides a visible content view and,
        // through restoreVisibility here, clears the session; fullscreen panels skip that.
        if (!activity.isFullscreenPanel(this)) {
            super.onAttach();
        }

        onEditStart();
        activity.recordPanel(this);
        activity.incrementAndShowIcons(true);
        activity.refreshUndoRedo();
    }

    @Override
    public final void onDetach() {
        // No follow-up runnable; canUndo decides whether the panel closes now or after the save.
        commitEdit(null);
    }

    /**
     * Runs on each show, between onBeforeShow and onShow, so every showing starts with selections
     * at index 0, a new edit id and zoom touch enabled.
     */
    @Override
    public void onReset() {
        EditStatus.selectedFace = 0;
        EditStatus.selectedBody = 0;
        editId = IdGenerator.genId();
        roundId = editId;
        setEditPreviewEnabled(true);
        // The model edit log is dropped so each session starts without one.
        EditLog editLog = activity.editLog;
        if (editLog.modelEditLog != null) {
            editLog.modelEditLog = null;
        }
    }

    public final void onEditCleanup() {
    }

    /**
     * Called from {@link #runDetect} once the result of the latest request arrives;
     * {@code inRect} tells whether the detection was limited to a rect.
     */
    public void onDetectResult(boolean inRect) {
    }

    /**
     * Told the edit id the session starts with; called from onAttach.
     */
    public abstract void onSelectRound(int id);

    /**
     * Called only by getCurrentRound(true), with the current editId.
     */
    public abstract EditRound<T> createRound(int id);

    /**
     * Called after each zoom animation from applyRect ends, whether it succeeded or not.
     */
    public void onEditChanged() {
    }

    /**
     * First step of onAttach, before onSelectRound.
     */
    public void onEditPrepare() {
    }

    /**
     * Runs in onAttach after the panel has been hidden, when it is not fullscreen, and before
     * activity bookkeeping.
     */
    public void onEditStart() {
    }

    /**
     * First step of commitEdit, before canUndo is checked, so it runs whether or not a save
     * follows.
     */
    public void onEditCancel() {
    }

    /**
     * Runs after the panel is detached, either right away or once the save callback reaches
     * postEditDone.
     */
    public void onEditFinish() {
    }

    /** Called when the exported bitmap is ready, before it becomes the editor's source. */
    public abstract void initEditView();

    /**
     * Builds the round step that is saved when the edit is committed.
     */
    public RoundStep<T> buildRoundStep() {
        // Passes getCurrentRound(false), so the step holds null when no round was created; the
        // template flag is read at build time.
        return new RoundStep<>(getFuncType(), getCurrentRound(false), null, activity.getTemplateHelper().hasTemplate());
    }

    /**
     * Shows the identify overlay for the panel's default {@link #infoType}.
     */
    public IdentifyControlView createDefaultIdentifyView() {
        return createIdentifyView(infoType);
    }

    /**
     * Returns the (tip, cancel-event-key) strings for the in-progress identify overlay.
     */
    public Pair<String, String> getIdentifyTexts(DetectData.InfoType infoType) {
        // SEGMENT reuses the body texts; any other type gets empty strings.
        if (infoType == DetectData.InfoType.FACE) {
            return new Pair<>(getString(R.string.image_face_identifying), "facedetect_pop_cancel");
        } else if (infoType == DetectData.InfoType.BODY) {
            return new Pair<>(getString(R.string.image_body_identifying), "bodydetect_pop_cancel");
        } else if (infoType == DetectData.InfoType.SEGMENT) {
            return new Pair<>(getString(R.string.image_body_identifying), "bodydetect_pop_cancel");
        }
        return new Pair<>("", "");
    }

    /** Detects using the panel's default {@link #infoType}. */
    public void detectDefault() {
        detect(infoType);
    }

    /**
     * Full-frame detect; the identify tip is shown when the last detection was slow.
     */
    public void detect(DetectData.InfoType infoType) {
        // The tip shows when the last detection took over 500 ms; detectCostMillis starts at 1000,
        // so the first detection always shows it.
        runDetect(infoType, null, detectCostMillis > 500);
    }

    /**
     * Rect-limited detect — only the pixels inside {@code rect} (image coords) influence the
     * result.
     */
    public void detectInRect(DetectData.InfoType infoType, Rect rect) {
        runDetect(infoType, rect, detectCostMillis > 500);
    }

    /**
     * Does nothing until the editor is ready. Otherwise it takes a new request id, shows the tip
     * when slow is true and queues a callback for the post pass's next frame, where the detect
     * handler detects and caches for the round captured at request time.
     */
    public final void runDetect(final DetectData.InfoType type, final Rect rect, boolean slow) {
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        ToastUtils.showEmpty("调用detect方法进行了识别");
        final int idReady = ++requestCounter;
        long start = System.currentTimeMillis();
        if (slow) {
            Pair<String, String> texts = getIdentifyTexts(type);
            showIdentifyTip(texts.first, texts.second);
        }

        detecting = true;
        detectingType = type;
        // Round id captured at request time; this local shadows the field and is later compared
        // with the current round to decide whether a stale result's cache entry is dropped.
        final int roundId = getCurrentRoundId();
        imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
            @Override
            public void onFrameReady(int frameId, int w, int h) {
                // Set again because another request's callback may have cleared the flags between
                // queueing and this frame.
                detecting = true;
                detectingType = type;
                int preStore = activity.getDetectHandler().detectAndCache(roundId, frameId, type, rect);
                // A return value of -1 from the detect handler is a failure. The flags are
                // cleared and this request's identifying tip is taken down; onDetectResult is not
                // called.
                if (preStore == -1) {
                    Log.e("EditBaseImpl", "detect error, id= " + preStore);
                    detecting = false;
                    detectingType = null;
                    ThreadUtils.runOnUi(() -> {
                        if (!isInactive() && idReady == requestCounter) {
                            clearHighlight();
                        }
                    });
                    return;
                }

                // Measured from the request, so the wait for the frame counts too.
                detectCostMillis = System.currentTimeMillis() - start;
                // Rect detections hold the result until about 800 ms after the request. Example: a
                // cost of 300 gives a 500 ms delay; full-frame detections post at once.
                long delay = rect != null ? 800 - detectCostMillis : 0;
                // Hidden panel or gone activity: the cached result stays, and only the flags are
                // cleared.
                if (isInactive()) {
                    detecting = false;
                    detectingType = null;
                    return;
                }
                // Stale request: its cache entry is removed only if the round changed meanwhile,
                // and the highlight is cleared.
                if (idReady != requestCounter) {
                    if (roundId != getCurrentRoundId()) {
                        activity.getDetectHandler().removeDetectInfo(roundId, type);
                    }
                    ThreadUtils.runOnUi(() -> {
                        if (isInactive()) {
                            return;
                        }
                        clearHighlight();
                    });
                    detecting = false;
                    detectingType = null;
                    return;
                }
                // Cleared before the posted work, so detecting is already false while the result
                // waits out the delay.
                detecting = false;
                detectingType = null;
                ThreadUtils.runOnUiDelayed(() -> {
                    if (isInactive()) {
                        return;
                    }
                    clearHighlight();

                    // Checked again after the delay, since a newer request or a cancel may have
                    // come in during it.
                    if (idReady != requestCounter) {
                        if (roundId != getCurrentRoundId()) {
                            activity.getDetectHandler().removeDetectInfo(roundId, type);
                        }
                        return;
                    }

                    // True for rect-limited detections.
                    onDetectResult(rect != null);
                }, delay);
            }
        });
    }

    /**
     * Dismisses the identifying tip; used on every UI path of a detection callback.
     */
    public void clearHighlight() {
        if (highlightView != null) {
            highlightView.dismiss();
            highlightView = null;
        }
    }

    /**
     * Builds the retry overlay over the zoom display rect, highlighting the face and body buttons.
     * Its callback closes it, and its identify button re-runs detection inside the overlay's rect.
     * Returns null while the editor is not ready.
     */
    public IdentifyControlView createIdentifyView(DetectData.InfoType infoType) {
        if (imageEditor == null || !imageEditor.isReady()) {
            return null;
        }
        int sh = activity.getTopOffset();
        RectF mRectF = activity.zoomController.getDisplayRect();
        // The display rect is moved down by the activity's top offset before it becomes the
        // overlay's bounds.
        mRectF.top += sh;
        mRectF.bottom += sh;

        boolean isFace = infoType == DetectData.InfoType.FACE;
        int corner = ScreenUtils.dpToPx(6);
        boolean showCancel = true;
        // FreeStretchPanel gets a 44 dp corner and no cancel button; others get 6 dp with cancel.
        if (this instanceof FreeStretchPanel) {
            corner = ScreenUtils.dpToPx(44);
            showCancel = false;
        }
        IdentifyControlView highlightView = new IdentifyControlView(activity, isFace, showCancel);
        IdentifyControlView v = (IdentifyControlView) highlightView.addHighlight(
                new HighlightView.HighlightBuilder()
                        .view(getFaceView(), HighlightView.HighlightType.Rectangle)
                        .scale(0.69f)
                        .cornerRadius(corner)
                        .build());
        v.setCallback(() -> resetIdentify(v));

        v.addHighlight(new HighlightView.HighlightBuilder()
                .view(getBodyView(), HighlightView.HighlightType.Rectangle)
                .scale(0.69f)
                .cornerRadius(ScreenUtils.dpToPx(6))
                .build());

        v.setBounds(mRectF)
                .setTipText(getString(isFace ? R.string.image_identify_face_fail : R.string.image_identify_body_fail))
                .show();
        // Retry shows the tip regardless of speed, since retryIdentify passes slow = true.
        v.findViewById(R.id.tv_identify).setOnClickListener(view -> onIdentifyRetry(infoType, v, view));
        if (isFace) {
            // Reported for face overlays only.
            EventReporter.reportFaceIdentifyShow();
        }
        return v;
    }

    /**
     * Replaces any existing tip; its cancel button leads to onCancelIdentify with the given event
     * key.
     */
    public void showIdentifyTip(String text, String cancelEvent) {
        if (highlightView != null) {
            highlightView.dismiss();
            highlightView = null;
        }
        highlightView = new HighlightView(activity, R.layout.view_image_identifying).show();
        ((TextView) highlightView.findViewById(R.id.tv_tip)).setText(text);
        highlightView.findViewById(com.weltetec.moledetect.R.id.tv_cancel).setOnClickListener(v -> onCancelIdentify(cancelEvent, v));
        // The face-button highlight is added on a later UI pass, and only if the tip is still
        // showing and the panel visible.
        ThreadUtils.runOnUiDelayed(() -> {
            if (highlightView != null && highlightView.isShowing() && isViewVisible()) {
                showHighlightRect();
            }
        }, 0);
    }

    /**
     * Adds the face button's rectangle, at scale 0.69 with 6 dp corners, to the current tip and
     * redraws it.
     */
    public void showHighlightRect() {
        new HighlightView.HighlightBuilder()
                .view(getFaceView(), HighlightView.HighlightType.Rectangle)
                .scale(0.69f)
                .cornerRadius(ScreenUtils.dpToPx(6))
                .addTo(highlightView)
                .invalidate();
    }

    /** When true, cancelling the identify tip does not click the face button. */
    public boolean shouldSkipIdentify() {
        return false;
    }

    public void highlightIdentify(IdentifyControlView highlightView, View view) {
        highlightCircle(highlightView, view, 1.0f);
    }

    /**
     * Circles the view's centre on screen with a 70 dp radius. Example: a view at (100, 200) sized
     * 80x40 gives the centre (140, 220).
     */
    public void highlightCircle(IdentifyControlView highlightView, View view, float scaleFactor) {
        if (view != null && highlightView != null && highlightView.isShowing() && isViewVisible()) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            float x = location[0] + 0.5f * view.getWidth();
            float y = location[1] + 0.5f * view.getHeight();

            new HighlightView.HighlightBuilder()
                    .view(view, HighlightView.HighlightType.Circle)
                    .circle(new PointF(x, y), ScreenUtils.dpToPx(70))
                    .scale(scaleFactor)
                    .addTo(highlightView)
                    .invalidate();
        }
    }

    public boolean isIdentifyRunning() {
        return identifyDialog != null && identifyDialog.isShowing();
    }

    /**
     * Bumping requestCounter makes any in-flight result stale. The current round's cached
     * detection is then removed, the tip cleared, and the face button clicked unless
     * shouldSkipIdentify returns true.
     */
    private void onCancelIdentify(String cancelEvent, View v) {
        requestCounter++;
        activity.getDetectHandler().removeDetectInfo(getCurrentRoundId(), infoType);
        clearHighlight();
        if (!shouldSkipIdentify()) {
            getFaceView().callOnClick();
        }
        TextUtils.isEmpty(cancelEvent);
    }

    /**
     * Closes the session. With nothing to undo, it detaches, finishes and runs r synchronously.
     * Otherwise it shows loading and saves, and postEditDone runs the closing steps and r later on
     * the UI thread.
     */
    public void commitEdit(Runnable r) {
        onEditCancel();
        onEditCleanup();
        if (!canUndo()) {
            if (!activity.isFullscreenPanel(this)) {
                super.onDetach();
            }
            onEditFinish();
            activity.recordPanelIf(this, false);
            activity.incrementAndShowIcons(true);
            activity.refreshUndoRedo();
            if (r != null) {
                r.run();
            }
        } else {
            showLoading(true);
            saveCurrentRound(success -> postEditDone(r, success));

            // The done log is cleared right after the save starts, not when it ends.
            EditLog editLog = activity.editLog;
            if (editLog.modelEditDoneLog != null) {
                editLog.modelEditDoneLog = null;
            }
        }
    }

    /**
     * True once the stack pointer has moved past 0, meaning at least one step was recorded.
     */
    public boolean canUndo() {
        return this.stepStack.currentPointer() > 0;
    }

    /**
     * The step is built before exporting, so it reflects the round as it was at commit time.
     * callback is reached once: through the editor's setSource (the preview, or the saved file when
     * no preview came), or with false on a failure before that.
     */
    public void saveCurrentRound(final Consumer<Boolean> callback) {
        // Request id of this icon update; saveRoundImage re-shows the icons only if no later call
        // changed iconsRequestId.
        final int reqId = activity.incrementAndShowIcons(false);
        final RoundStep step = buildRoundStep();

        // Cleared in saveRoundImage or in onFailure.
        activity.savingRound = true;
        activity.getExportModule().exportToCache(new ExportModule.ExportListener() {
            // Set once onBitmap hands the callback to the editor, so it is not called again.
            private boolean handedOff;

            private void showSaveFailed() {
                ToastUtils.showText(getString(R.string.image_save_image_failed));
                activity.incrementAndShowIcons(true);
            }

            // Attaches the saved file and its size to the step, adds it to the activity's history
            // and refreshes undo and redo, then tells the activity the panel changed.
            private void saveRoundImage(RoundStep finalRoundStep, String path, int w, int h, int reqId) {
                finalRoundStep.roundImage = new RoundStep.RoundImage(path, w, h);
                activity.addRoundStep(finalRoundStep);
                activity.refreshUndoRedo();
                if (reqId == activity.iconsRequestId) {
                    activity.incrementAndShowIcons(true);
                }
                activity.savingRound = false;
                activity.onPanelChanged(RoundEditBase.this);
            }

            @Override
            public void onBitmap(Bitmap bitmap, int w, int h) {
                if (isActivityInvalid()) return;
                initEditView();
                if (imageEditor != null) {
                    handedOff = true;
                    imageEditor.setSource(bitmap, new FinishCallbackAdapter(callback));
                }
            }

            @Override
            public void onFailure() {
                if (isActivityInvalid()) return;
                // Captured before posting, so the callback gets false only when onBitmap has not
                // already handed it to the editor.
                boolean notify = !handedOff;
                activity.runOnUiThread(() -> {
                    showSaveFailed();
                    activity.savingRound = false;
                    if (notify) callback.accept(false);
                });
            }

            @Override
            public void onFile(String path, int w, int h) {
                if (isActivityInvalid()) return;
                // Without a preview (its copy ran out of memory) the editor loads the saved file.
                if (!handedOff) {
                    initEditView();
                    if (imageEditor != null) imageEditor.setSource(path, new FinishCallbackAdapter(callback));
                }
                activity.runOnUiThread(() -> {
                    saveRoundImage(step, path, w, h, reqId);
                });
            }
        });
    }

    /**
     * Runs the same closing steps as commitEdit's no-undo path whatever success is, but records
     * the panel with true and leaves icons and undo to saveRoundImage. The activity is checked
     * both before posting and on the UI thread.
     */
    private void postEditDone(Runnable r, Boolean success) {
        if (isActivityInvalid()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (isActivityInvalid()) {
                return;
            }
            showLoading(false);
            if (!activity.isFullscreenPanel(this)) {
                super.onDetach();
            }
            onEditFinish();
            activity.recordPanelIf(this, true);
            if (r != null) {
                r.run();
            }
        });
    }

    /**
     * The dialog is created lazily; hiding nulls it, so the next show makes a new one.
     */
    public void showLoading(boolean visible) {
        if (visible && identifyDialog == null) {
            identifyDialog = new LoadingDialog(activity);
        }
        if (visible) {
            identifyDialog.show();
        } else if (identifyDialog != null) {
            identifyDialog.dismiss();
            identifyDialog = null;
        }
    }

    public void highlightContour() {
    }

    public void processWithLoading(String key) {
        processWithLoading(key, true);
    }

    /**
     * Does nothing while the editor is not ready; onProcessDone hides the loading whatever done
     * is.
     */
    public void processWithLoading(String key, boolean post) {
        if (imageEditor != null && imageEditor.isReady()) {
            showLoading(true);
            imageEditor.setSourceInternal(key, post, done -> onProcessDone(done));
        }
    }

    private void onProcessDone(boolean done) {
        if (isActivityInvalid()) {
            return;
        }
        activity.runOnUiThread(() -> showLoading(false));
    }

    @Override
    public boolean isDetached() {
        // isEditBlocked returns false here, so the result is the base class's detached flag.
        if (isEditBlocked()) {
            return true;
        }
        return super.isDetached();
    }

    public final boolean isEditBlocked() {
        return false;
    }

    public void applyDetectedRect(int idx) {
        // Zooms to detection idx, enlarged by 1.8, at animation speed 3.
        applyDetectedRectScaled(idx, 1.8f);
    }

    public void applyDefaultRect() {
        applyFirstDetectedRect(1.8f);
    }

    /**
     * Uses the current round's cached data, which counts as a valid result only when data[0] is
     * 1.0; zooms to the first parsed rect.
     */
    public void applyFirstDetectedRect(float factor) {
        boolean targetFace = infoType == DetectData.InfoType.FACE;
        float[] data = targetFace ? DetectData.faceData.get(getCurrentRoundId()) : DetectData.bodyData.get(getCurrentRoundId());
        boolean validResult = data != null && data[0] == 1.0F;
        if (validResult) {
            RectF[] rects = targetFace ? FaceRectUtils.parseFaceBounds(data) : FaceRectUtils.parseFaceRects(data);
            if (rects != null) {
                RectF scaled = GeometryUtil.scaleAroundCenter(rects[0], factor);
                applyRect(scaled, 3.0f);
            }
        }
    }

    public void applyDetectedRectScaled(int idx, float factor) {
        boolean targetFace = infoType == DetectData.InfoType.FACE;
        float[] data = targetFace ? DetectData.faceData.get(getCurrentRoundId()) : DetectData.bodyData.get(getCurrentRoundId());
        // idx is bounded by the raw data length and again by the parsed rect count; data[0] is not
        // checked on this path.
        if (data != null && idx < data.length && idx >= 0) {
            RectF[] rects = targetFace ? FaceRectUtils.parseFaceBounds(data) : FaceRectUtils.parseFaceRects(data);
            if (rects != null && idx < rects.length) {
                RectF scaled = GeometryUtil.scaleAroundCenter(rects[idx], factor);
                applyRect(scaled, 3.0f);
            }
        }
    }

    /**
     * Sets up the zoom controller from the post pass viewport even when the panel is inactive. It
     * then blocks touches and requests capture while animating; only a successful end releases
     * them in onAdjustDone.
     */
    public final void applyRect(RectF rect, float speed) {
        ZoomController mapping = activity.getZoomController();
        if (!mapping.hasImage()) {
            int[] vp = imageEditor.getPostPass().getViewportInfo();
            mapping.setupImage(vp[0], vp[1], vp[2], vp[3]);
        }

        if (isInactive()) {
            return;
        }

        startEditTouch();
        mapping.animateToRect(rect, speed, success -> {
            onAdjustDone(mapping, success);
        });
    }

    private void onAdjustDone(ZoomController mapping, boolean success) {
        if (isInactive()) {
            return;
        }
        // Sends the displayed points to the post pass, and shows the zoom reset button only while
        // the display matrix is not identity.
        imageEditor.getPostPass().queuePoints(mapping.getDisplayedPoints());
        activity.refreshTransform();
        if (!mapping.getDisplayMatrix().isIdentity()) {
            activity.zoomResetView.setVisibility(View.VISIBLE);
        } else {
            activity.zoomResetView.setVisibility(View.GONE);
        }
        onEditChanged();
        if (success) {
            stopEditTouch();
        }
    }

    public View getFaceView() {
        return activity.faceView;
    }

    public View getBodyView() {
        return activity.bodyView;
    }

    /**
     * Paired with stopEditTouch: root-layout interception and editor capture go on and off
     * together.
     */
    public void startEditTouch() {
        startIntercept();
        if (imageEditor != null) {
            imageEditor.requestCapture(true);
        }
    }

    public void stopEditTouch() {
        stopIntercept();
        if (imageEditor != null) {
            imageEditor.requestCapture(false);
        }
    }

    public void startIntercept() {
        activity.rootLayout.setIntercept(true);
    }

    public void stopIntercept() {
        activity.rootLayout.setIntercept(false);
    }

    public void setInterceptDelay(long delay) {
        activity.rootLayout.setInterceptMoment(delay);
    }

    public void setDefaultInterceptDelay() {
        // Default interception moment of 200 ms.
        activity.rootLayout.setInterceptMoment(200L);
    }

    public int getCurrentRoundId() {
        return activity.getRoundId();
    }

    /**
     * Lazily creates the round with the current editId only when force is true; otherwise it may
     * return null.
     */
    public EditRound<T> getCurrentRound(boolean force) {
        if (editRound == null && force) {
            editRound = createRound(editId);
        }
        return editRound;
    }

    public final void setEditPreviewEnabled(boolean enabled) {
        activity.zoomController.setTouchEnabled(enabled);
    }

    /**
     * Runs when a non-fullscreen panel hides. It disables zoom touch, restores the activity's
     * panels, hides the person mask, drops the round's cached detection with a new detect id,
     * clears the round and ends the session by setting editId to -1.
     */
    @Override
    public void restoreVisibility() {
        setEditPreviewEnabled(false);
        super.restoreVisibility();

        clearPersonMask();

        storeDetectResult();

        clearCurrentRound();

        editId = -1;
    }

    /**
     * Removes the current round's detection info rather than storing it, gives the activity a new
     * detect id and points DetectData.currentIndex at the current round.
     */
    public final void storeDetectResult() {
        activity.getDetectHandler().removeDetectInfo(getCurrentRoundId(), infoType);
        activity.setDetectId(DetectIdGenerator.genId());
        DetectData.currentIndex = activity.getRoundId();
    }

    public void clearCurrentRound() {
        editRound = null;
    }

    /**
     * Shows the photo a history step saved (undo, redo of a hidden panel); detections made on the
     * previous photo no longer apply, so they run again when needed.
     */
    public void startIdentify(String path) {
        if (imageEditor != null) {
            // A null callback, so nothing is notified when the new source loads.
            imageEditor.setSource(path, null);
        }
    }

    /**
     * The id part of onReset plus dropping the round, without touching face or body selection or
     * zoom touch.
     */
    public void resetEditId() {
        editId = IdGenerator.genId();
        roundId = editId;
        editRound = null;
    }

    public void clearPersonMask() {
        activity.getPersonMarkView().setRects(null);
        activity.getPersonMarkView().setRectSelectListener(null);
        activity.getPersonMarkView().setVisibility(View.INVISIBLE);
        activity.zoomResetView.setVisibility(View.GONE);
    }

    public void showPersonMask(float[] value, int i) {
        // Face data goes through the bounds parser and other kinds through the rect parser; i is
        // the index marked as selected.
        RectF[] rectFS = infoType == DetectData.InfoType.FACE ? FaceRectUtils.parseFaceBounds(value) : FaceRectUtils.parseFaceRects(value);
        showPersonMaskView(rectFS, i);
    }

    public void onRectSelected(int idx) {
    }

    public void showPersonMaskView(RectF[] rectFS, int i) {
        boolean isFace = infoType == DetectData.InfoType.FACE;
        // Nothing is shown when parsing gave no rects.
        if (rectFS == null) {
            return;
        }
        Log.e("EditBaseImpl", "showPersonMaskView: rects = " + Arrays.toString(rectFS));
        activity.getPersonMarkView().setVisibility(View.VISIBLE);
        activity.getPersonMarkView().setFace(isFace);
        activity.getPersonMarkView().setRects(rectFS);
        activity.getPersonMarkView().setSelectRect(i);
        // Taps on a rect reach onRectSelected, and the mask follows the zoom controller's display
        // matrix and base rect.
        activity.getPersonMarkView().setRectSelectListener(this::onRectSelected);
        activity.getPersonMarkView().updateTransform(activity.getZoomController().getDisplayMatrix(),
                activity.getZoomController().getBaseRect());
    }

    private void resetIdentify(IdentifyControlView v) {
        activity.onIdentifyClosed();
        v.dismiss();
    }

    public void retryIdentify(DetectData.InfoType info, IdentifyControlView v) {
        // Re-runs detection inside the overlay's rect, always showing the tip.
        runDetect(info, v.getIdentifyRect(), true);
    }

    private void onIdentifyRetry(DetectData.InfoType info, IdentifyControlView v, View ignored) {
        retryIdentify(info, v);
        v.dismiss();
    }

    public int getEditId() {
        return editId;
    }

}
