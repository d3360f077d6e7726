/*
 * Base for camera-screen panels: each holds a lazily inflated view, the owning CameraActivity and
 * a CameraDrawer state, and offers empty lifecycle and camera-event hooks for subclasses to
 * override. setPanelVisible drives showing and hiding and inflates on first show through
 * inflateView, which inflates getLayoutId, lets createView attach the view and then calls
 * onInflated. findView and getString go through the activity, so children are found only after
 * createView has added the view to the activity's hierarchy.
 */
package app.camera.panel;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.model.camera.CameraEditInfo;

import app.camera.drawer.CameraDrawer;

public abstract class CameraPanel {
    public View view;
    public CameraActivity activity;
    public CameraDrawer state;

    public CameraPanel(CameraActivity activity) {
        this.activity = activity;
    }

    public abstract int getLayoutId();

    public void onStart() {

    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void setState(CameraDrawer state) {
        this.state = state;
    }

    public boolean isBlocking() {
        return false;
    }

    public void onAttach() {
    }

    public void onDetach() {
    }

    public void onWindowFocus(boolean hasWindowFocus) {
    }

    public void onReset() {
    }

    public void onOrientation(int orientation) {
    }

    public void onBusyChange(boolean busy) {
    }

    public void onPreviewChange(boolean preview) {
    }

    public void onModeChange(int mode) {
    }

    public void onRecordChange(boolean record) {
    }

    public void onTouch(MotionEvent event) {
    }

    public void onBack() {
    }

    /**
     * A horizontal swipe on the preview: 2 to the right, 3 to the left.
     */
    public void onSwipe(int direction) {
    }

    /**
     * A photo, video or burst from the camera was saved.
     */
    public void onPhotoSaved() {
    }

    /**
     * The user's VIP state changed.
     */
    public void refreshMenus() {
    }

    public boolean isClosable() {
        return false;
    }

    /**
     * Show order is onBeforeShow, VISIBLE, activity.onMenuChanged, onShown, onShowAnimEnd, then
     * onAfterShow; hide is onBeforeHide, GONE, activity.onMenuSelected, then onAfterHide. When
     * getLayoutId is 0, or a panel that was never shown is hidden, view is null and no hook runs.
     */
    public final void setPanelVisible(boolean visible) {
        if (visible) {
            inflateView();
        }

        if (view != null) {
            if (visible) {
                onBeforeShow();
                view.setVisibility(View.VISIBLE);
                activity.onMenuChanged(this);
                onShown();
                onShowAnimEnd();
                onAfterShow();
            } else {
                onBeforeHide();
                view.setVisibility(View.GONE);
                activity.onMenuSelected(this);
                onAfterHide();
            }
        }
    }

    public void setInterceptTime(long time) {
        activity.rootLayout.setInterceptMoment(time);
    }

    public abstract void createView();

    public void onEditInfo(CameraEditInfo info) {
    }

    public void onSelected(int selectIndex) {
    }

    public void onBeforeHide() {
    }

    public void onAfterHide() {
    }

    public void onProgress(int progress) {

    }

    public boolean isFullscreen() {
        return false;
    }

    public void requestRefresh() {
        activity.updateShortcutVisibility();
    }

    public void onBeforeShow() {
    }

    public void onShown(){
    }

    public void onAfterShow() {
    }

    public void onShowAnimEnd() {
    }

    /**
     * True when there is no activity or it is finishing or destroyed; isUnavailable builds on it.
     */
    public boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }

    public View getView() {
        return view;
    }

    /**
     * Falls back to an empty string when the activity is null.
     */
    public String getString(int resId) {
        if (activity != null) {
            return activity.getResources().getString(resId);
        }

        return "";
    }

    /**
     * Runs at most once per panel: after view is set, later calls do nothing. Inflation passes no
     * parent, so createView must add the view with its own layout params.
     */
    public final void inflateView() {
        if (view == null) {
            if (getLayoutId() != 0) {
                view = LayoutInflater.from(activity).inflate(getLayoutId(), null);
                createView();
                onInflated();
            }
        }
    }

    public boolean isInflated() {
        return view != null;
    }

    /**
     * False until inflated; only VISIBLE counts, so INVISIBLE and GONE both report not shown.
     */
    public boolean isShown() {
        if (view == null) {
            return false;
        }
        return view.getVisibility() == View.VISIBLE;
    }

    public boolean isUnavailable() {
        if (isActivityGone()) {
            return true;
        }
        return !isShown();
    }

    public void onInflated() {

    }
}
