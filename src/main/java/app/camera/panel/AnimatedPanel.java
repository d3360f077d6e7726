/*
 * Base for camera panels that fade their view in (duration 400) before showing and out before
 * hiding, running the parent hook first, and can test whether a point lies outside the view.
 */
package app.camera.panel;

import com.weltetec.xt.activity.camera.CameraActivity;

import app.util.ViewAnimations;

public abstract class AnimatedPanel extends CameraPanel {
    public AnimatedPanel(CameraActivity activity) {
        super(activity);
    }

    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
        ViewAnimations.fadeIn(view, 400);
    }

    @Override
    public void onBeforeHide() {
        super.onBeforeHide();
        ViewAnimations.fadeOut(view, 400);
    }

    /**
     * getLeft and the other edges are relative to the view's parent, so x and y must be in that
     * parent's coordinates. A point exactly on an edge counts as inside.
     */
    public boolean isTouchOutside(float x, float y) {
        return x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom();
    }
}
