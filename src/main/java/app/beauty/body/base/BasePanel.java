package app.beauty.body.base;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;

import app.render.effect.VideoDrawer;

import java.util.Map;

/**
 * Base of all edit panels. Most callbacks are no-ops for subclasses to override, and panelView
 * stays null until the stub is inflated.
 */
public abstract class BasePanel {

    public VideoEditActivity activity;

    public VideoDrawer editHost;

    public View panelView;

    public abstract int getStepId();

    public abstract int getStubId();

    public abstract Tutorials getTutorial();

    public BasePanel(VideoEditActivity activity) {
        this.activity = activity;
    }

    public void onViewInflated() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPrepare() {
    }

    public void onProgressChanged(int progress) {
    }

    public void onTimeChanged(long timeUs) {
    }

    public void onTimeSeek(long timeUs) {
    }

    public void onPlay() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onCreate() {

    }

    public void onDestroy() {

    }

    public void onStepChanged(EditStep editStep) {
    }

    public void onUpdate() {
    }

    public void onExtraData(Map<String, Object> extra) {
    }

    public void onModeChanged(int mode) {
    }

    public void onShow() {
    }

    public void onAfterShow() {

    }

    public void onStepApplied(EditStep editStep) {
    }

    // Applies the stored edit step for this panel while keeping the panel hidden
    public final void applyCurrentStep() {
        // Nothing is inflated when no step is stored for this panel.
        EditStep editStep = activity.peekStep(getStepId());
        if (editStep == null) return;
        ensurePanelInflated();
        // Kept GONE so the step is applied without onShow or onAfterShow running.
        if (panelView != null) panelView.setVisibility(View.GONE);
        onStepApplied(editStep);
    }

    public void onHide() {
    }

    public void onSubPanelShown(BasePanel subPanel) {
    }

    public void onSubPanelHidden(BasePanel subPanel) {
    }

    /**
     * Hiding through setPanelShown also runs onHide and onClose.
     */
    public void onReset() {
        setPanelShown(false);
    }

    public void onClose() {
    }

    public void onExit() {
        setPanelShown(false);
    }

    /** Cancel: the panel's edits are dropped and the panel closes. */
    public void onCancel() {
        onReset();
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean canExit() {
        return true;
    }

    public void onRestore() {
    }

    public void onRelease() {
    }

    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
    }

    public void setPanelShown(boolean show) {
        // Showing inflates first. If no view exists afterwards (stub id 0), neither visibility nor
        // any show or hide callback is touched.
        if (show) {
            ensurePanelInflated();
        }
        if (panelView != null) {
            if (show) {
                panelView.setVisibility(View.VISIBLE);
                onShow();
                onAfterShow();
            } else {
                // Order is GONE, then onHide, then onClose, so subclass hooks see isPanelShowing()
                // as false.
                panelView.setVisibility(View.GONE);
                onHide();
                onClose();
            }
        }
    }

    public View getPanelView() {
        return panelView;
    }

    public String getString(int resId) {
        // Yields an empty string once the activity is cleared.
        return activity != null ? activity.getResources().getString(resId) : "";
    }

    public final void ensurePanelInflated() {
        // A ViewStub inflates only once; the null check stops a second inflate, and onViewInflated
        // runs exactly once.
        if (panelView == null && getStubId() != 0) {
            panelView = ((ViewStub) findView(getStubId())).inflate();
            onViewInflated();
        }
    }

    public <T extends View> T findView(int resId) {
        return activity.findViewById(resId);
    }

    public void setEditHost(VideoDrawer host) {
        this.editHost = host;
    }

    public boolean isInflated() {
        return panelView != null;
    }

    public boolean isPanelShowing() {
        return panelView != null && panelView.getVisibility() == View.VISIBLE;
    }

    public boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Delayed callbacks use this to bail out after the activity finished or the panel was hidden.
     */
    public boolean isUnavailable() {
        return isActivityGone() || !isPanelShowing();
    }

    public FrameLayout getContainer() {
        return activity.surfaceContainer;
    }

    public void onProgress(long timeUs, int flag) {
    }

    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
    }

    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
    }

    public void onEditStart() {
    }

    public void onEditEnd() {
    }

    public boolean isEditingLocked() {
        return false;
    }

    public void exitEditing() {
        activity.closeCurrentPanel();
    }

    public boolean hasPendingWork() {
        return false;
    }

    public boolean isTouchBlocked() {
        return false;
    }

    public void onTouchEvent(MotionEvent event) {
    }

    // ---- what the editor calls; each lands on the panel hook that does that work ----

    public void attachDrawer(VideoDrawer drawer) {
        setEditHost(drawer);
    }

    public void setActive(boolean active) {
        setPanelShown(active);
    }

    /** True keeps the panel open when the user confirms. */
    public boolean interceptConfirm() {
        return hasPendingWork();
    }

    /** True keeps the panel open when the user cancels. */
    public boolean interceptCancel() {
        return isEditingLocked();
    }

    /** Confirm: the panel's edits become a step of the editor and the panel closes. */
    public void onConfirm() {
        onExit();
    }

    /** Zooming and panning the preview is allowed while this is true. */
    public boolean canTransform() {
        return canExit();
    }

    /** True while the panel shows an edit that needs pro. */
    public boolean isProUsed() {
        return isTouchBlocked();
    }

    public boolean interceptsPreviewTouch() {
        return false;
    }

    /** The compare button is pressed or released. */
    public void onContrastTouch(MotionEvent event) {
        onTouchEvent(event);
    }

    public void onPlayStarted() {
        onPlay();
    }

    public void onPlayPaused() {
        onPause();
    }

    public void onPlayStopped() {
        onStop();
    }

    /** A frame was drawn. */
    public void onFrameRendered(long surfaceFrameCount) {
        onEditEnd();
    }

    /** The play position moved to timeUs. */
    public void onPlayTimeChanged(long timeUs) {
        onTimeChanged(timeUs);
    }

    /** A frame was queued during playback at timeUs. */
    public void onSeekProgress(long timeUs, long durationUs, long startUs, long endUs) {
        onRangeChanged(timeUs, durationUs, startUs, endUs);
    }

    /** A seek to targetUs landed at currentUs. */
    public void onProgress(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        onSegmentChanged(targetUs, currentUs, durationUs, startUs, endUs, backward);
    }

    /** Detection reached timeUs. */
    public void onDetectUpdate(long timeUs, int flag) {
        onProgress(timeUs, flag);
    }

    /** Undo of the editor's step (both null while this panel is open: undo its own step). */
    public void onUndo(EditStep step, EditStep prevStep) {
        onStepReplaced(step, prevStep);
    }

    /** Redo of the editor's step (null while this panel is open: redo its own step). */
    public void onRedo(EditStep step) {
        onStepChanged(step);
    }

    /** A saved project was restored: the panel applies its step without showing. */
    public void onProjectRestored() {
        applyCurrentStep();
    }

    public void onPanelOpened(BasePanel panel) {
        onSubPanelShown(panel);
    }

    public void onPanelClosed(BasePanel panel) {
        onSubPanelHidden(panel);
    }

    public void onProStateChanged() {
        onUpdate();
    }

    public void onMainMenuSelected(int menuId) {
        onModeChanged(menuId);
    }

    /** A resource picked on another screen. */
    public void onResourceChosen(Map<String, Object> resource) {
        onExtraData(resource);
    }

    /** Export starts: the panel reports what it used. */
    public void onSaveStart() {
    }

    public void onSaveFinished() {
    }

    public void onActivityDestroy() {
        onDestroy();
    }

    public void onZoomStart() {
    }

    public void onZoomModeChanged(int zoomMode) {
    }

    public void onZoomFinish() {
    }

    public void onZoomUpdate() {
    }

    public void onTransformStart() {
    }

    public void onTransformReset() {
    }
}
