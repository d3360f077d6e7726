package app.edit.panel;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.RoundStep;
import com.prilaren.album.bean.AlbumMedia;

import app.filter.round.ImageDrawer;
import app.util.ScreenUtils;

import java.util.Map;

/**
 * Base abstraction for every per-tool edit panel hosted by {@link ImageEditActivity}.
 */
public abstract class EditBase {

    /**
     * How far the slider bubbles of the panels that add their own bar to the editor are moved,
     * in pixels (the bar sits on the bottom area, so its bubble is lifted clear of the menu).
     */
    public static float getBubbleOffset() {
        return -ScreenUtils.dpToPx(6f);
    }

    /** Passed to the activity when the panel restores its state on hide. */
    public boolean keepOnExit = true;

    /**
     * While true, setVisibleState does nothing, and isDestroyed reports true.
     */
    public boolean detached;

    public ImageEditActivity activity;
    public View contentView;
    public ImageDrawer imageEditor;

    public EditBase(ImageEditActivity editActivity) {
        this.activity = editActivity;
    }

    public void setEditor(ImageDrawer editor) {
        this.imageEditor = editor;
    }

    /** Draws the photo again with the panel's latest values. */
    public void requestRender() {
        if (imageEditor != null) {
            imageEditor.redrawNow();
        }
    }

    public void redrawNow() {
        if (imageEditor != null) {
            imageEditor.redrawNow();
        }
    }

    public abstract int getLayoutId();

    public <V extends View> V findActivityViewById(int id) {
        return this.activity.findViewById(id);
    }

    public FrameLayout getContainer() {
        return this.activity.container;
    }

    /**
     * Only showing inflates the view, so hiding a panel that was never shown does nothing. On
     * show the order is onBeforeShow, onReset, onShow. On hide, fullscreen panels skip
     * restoreVisibility.
     */
    public void setVisibleState(boolean visible) {
        if (visible) {
            inflateView();
        }
        // Hiding a panel that is not shown does nothing either.
        if (this.contentView == null || this.detached || (!visible && !isViewVisible())) {
            return;
        }
        if (visible) {
            this.contentView.setVisibility(View.VISIBLE);
            onBeforeShow();
            onReset();
            onShow();
        } else {
            this.contentView.setVisibility(View.GONE);
            if (!activity.isFullscreenPanel(this)) {
                restoreVisibility();
            }
            onHide();
        }
    }

    public View getContentView() {
        return this.contentView;
    }

    /**
     * Returns an empty string when there is no activity.
     */
    public String getString(int resId) {
        return this.activity != null ? this.activity.getResources().getString(resId) : "";
    }

    /**
     * Inflates at most once. The layout id is also used as the id of the ViewStub in the activity,
     * and a layout id of 0 means the panel has no view.
     */
    public final void inflateView() {
        if (this.contentView == null && getLayoutId() != 0) {
            this.contentView = ((ViewStub) findActivityViewById(getLayoutId())).inflate();
            onViewCreated();
        }
    }

    public boolean isActivityInvalid() {
        return this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed();
    }

    /** Inflates the view and hands the activity's saved round step for this function to the panel. */
    public final void applyRoundStep() {
        // Does nothing when there is no saved step or the step has no round. Otherwise the view is
        // inflated but kept hidden.
        RoundStep step = activity.getRoundStep(getFuncType());
        if (step != null && step.round != null) {
            inflateView();
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
            onRoundLoaded(step);
        }
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isDestroyed() {
        return this.detached;
    }

    public boolean isViewInflated() {
        return this.contentView != null;
    }

    public boolean isViewVisible() {
        return this.contentView != null && this.contentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Async callbacks check this before touching views. It is true once the activity is finishing
     * or destroyed, or the panel view is missing or not visible.
     */
    public boolean isInactive() {
        return isActivityInvalid() || !isViewVisible();
    }

    /**
     * By default, attaching hides the panel view.
     */
    public void onAttach() {
        setVisibleState(false);
    }

    public void onDetach() {
        setVisibleState(false);
    }

    public void onRefresh() {
        this.activity.refreshPanels();
    }

    public void restoreVisibility() {
        this.activity.restorePanels(keepOnExit);
    }

    public void onViewCreated() {
    }

    public void onBeforeShow() {
    }

    public void onStepChanged(int step) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onExtrasLoaded(Map<String, Object> extras) {
    }

    public void onRootReady() {
    }

    public void onStepApplied(EditStep step) {
    }

    /** The panel's tool opens (ImageEditActivity.showPanel). */
    public void onEnterEdit() {
    }

    public void onRoundLoaded(RoundStep step) {
    }

    public void onDataChanged() {
    }

    public void onBeforeSave() {
    }

    public void onUndo() {
    }

    public void onRedo() {
    }


    public void onConfirm() {
    }

    public void onCancel() {
    }

    public void onProgressChanged(int value) {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    /** The editor is closing: the panel frees what it holds. */
    public void onRelease() {
    }

    /** The compare button is held (down) or let go (up) while this panel is open. */
    public void onTouch(MotionEvent ev) {
    }

    /** The editor's auto and manual tabs, for a panel that has both modes. */
    public void switchToAutoMode() {
    }

    public void switchToManualMode() {
    }

    public void onGestureStart() {
    }

    public void onGestureEnd() {
    }

    public void onChildAttached(EditBase child) {
    }

    public void onChildDetached(EditBase child) {
    }

    public void onAfterSave() {
    }

    public void onApply() {
    }

    public void onClear() {
    }

    public void onReset() {
    }

    public void onTutorialEnd() {
    }

    /**
     * The confirm button was pressed: a panel that finishes an inner step itself (and stays open)
     * returns true; false lets the editor confirm and close it.
     */
    /**
     * Back was pressed while the panel is open: a panel that steps back inside itself (and stays
     * open) returns true; false lets the editor cancel and close it.
     */
    public boolean onBack() {
        return false;
    }

    public boolean onDone() {
        return false;
    }

    public boolean canHandleBack() {
        return true;
    }

    public abstract Tutorials getTutorial();

    public boolean isBackDisabled() {
        return false;
    }

    public abstract int getFuncType();

    public void onStepReplaced(EditStep prev, EditStep next) {
    }

    public void onEditableChanged(boolean editable) {
    }

    public boolean isPreviewing() {
        return false;
    }

    public boolean isInterceptEnabled() {
        return false;
    }

    public void onMediaSelected(AlbumMedia media) {
    }
}
